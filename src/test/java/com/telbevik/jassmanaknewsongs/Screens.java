package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/** What a user does on a screen: open it, touch a row, open its menus. */
final class Screens {
    private Screens() {
    }

    /** Opens a screen as the launcher or the navigation does and waits for its list. */
    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        Host.run();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue("the list fills", Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        return controller;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    /** Long-presses a row: its context menu, as the screen fills it. */
    static Menu contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the context-menu entry of the group on a row; null when the row has none. */
    static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    static Menu optionsMenu(Activity activity) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
