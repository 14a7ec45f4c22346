package com.telbevik.jassmanaknewsongs;

/** The cache's record of one track. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    /** Percent downloaded, or the saved playback position. */
    public int progress;
    public String path = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
