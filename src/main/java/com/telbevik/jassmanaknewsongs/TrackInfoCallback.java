package com.telbevik.jassmanaknewsongs;

/** Receives the tags read by AssetFileTask or UrlMetadataTask. */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
