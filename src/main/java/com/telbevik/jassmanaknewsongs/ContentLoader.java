package com.telbevik.jassmanaknewsongs;

/** Holds the callback of the loaders that fetch a page of a server. */
public final class ContentLoader {
    private ContentLoader() {
    }

    public interface LoadListener {
        void onLoaded(LoadResult result);

        /** message: the address that failed; id: StreamMetadataTask's error code. */
        void onError(String message, int id);
    }
}
