package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, titles the action bar, hands the
 * theme's colours to onToolbarSwatchReady, and offers the other screens named by
 * getParentClassNamesArray in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Group id of the options-menu items that open another screen; the item id is its array index. */
    static final int NAVIGATION_GROUP = 1000;

    /** Tells whether a screen has another screen of the app to go up or over to. */
    public static class NavigationHelper {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) return false;
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName()) && isActivity(activity, className)) return true;
            }
            return false;
        }

        static boolean isActivity(Activity activity, String className) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.context = getApplicationContext();
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary),
                    ThemeUtils.getColorAttribute(this, R.attr.colorAccent));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Adds an item for each other screen that can be reached, unless hideNavigation. Returns
     * true so that the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideNavigation) {
        if (!hideNavigation && isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(getClass().getName()) || !NavigationHelper.isActivity(this, classNames[i])) continue;
                try {
                    CharSequence label = getPackageManager()
                            .getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager());
                    menu.add(NAVIGATION_GROUP, i, Menu.NONE, label);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[item.getItemId()]));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the content exists, with the toolbar colour (-1 for none) and the accent colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen paints its window colours itself, so no swatch is handed to it. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();
}
