package com.telbevik.jassmanaknewsongs;

import android.content.Context;

public class PodcastPreferences {
    /** The app has one player, which streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
