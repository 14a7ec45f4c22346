package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad. The banner
 * container stays hidden, refreshing does nothing, and no ad callback is ever queued.
 */
public class AdCallbackDispatcher {
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refreshAds() {
    }

    public static void dispatch() {
    }
}
