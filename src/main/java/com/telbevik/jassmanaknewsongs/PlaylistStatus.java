package com.telbevik.jassmanaknewsongs;

/** Where a PlaylistManager stands; stored by name in its preferences and sent in its broadcasts. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, SAVED, ERROR_SAVING,
    FRESH, STALE, NOT_FOUND
}
