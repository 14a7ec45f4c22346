package com.telbevik.jassmanaknewsongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page "7.html" of a live stream's server. Error codes handed to
 * the listener with the stream's address: -1 the page is not a status page, -2 the server could
 * not be reached, -3 the server answered with an error status.
 */
public class StreamMetadataTask extends TrackInfoTask<String, LoadResult> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_HTTP_STATUS = -3;

    private final ContentLoader.LoadListener listener;
    private String streamUrl;
    private int errorCode;

    public StreamMetadataTask(ContentLoader.LoadListener listener, Runnable failure) {
        super(failure);
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast answers only clients that name themselves as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                LoadResult result = LoadResult.parse7Html(new String(readAll(connection.getInputStream()), "UTF-8"));
                if (result == null) errorCode = ERROR_BAD_PAGE;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void deliver(LoadResult result) {
        listener.onLoaded(result);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) listener.onError(streamUrl, errorCode);
        super.onPostExecute(result);
    }
}
