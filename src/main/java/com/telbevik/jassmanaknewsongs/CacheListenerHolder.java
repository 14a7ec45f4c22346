/*
 * Declares the cache's store of per-track records keyed by URI: setters named after CacheItem's
 * fields (progress, status, path, downloaded flag), queries for a record, its status and its file
 * names, and one ItemListener registered through setListener.
 */
package com.telbevik.jassmanaknewsongs;

import com.telbevik.jassmanaknewsongs.CacheItem.CacheState;

/** The cache's records of downloaded tracks, by URI, and the listener told of status changes. */
public interface CacheListenerHolder {
    interface ItemListener {
        void onItemChanged(String uri, CacheState status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(ItemListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and status together in one call.
     */
    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String makeFilePath(String url);
}
