package com.telbevik.jassmanaknewsongs;

import android.content.Context;

public class AppUtils {
    /** The application context, set by the first screen, for code that is handed none. */
    static Context context;

    /** The string id of the app's title. */
    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
