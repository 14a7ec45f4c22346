package com.telbevik.jassmanaknewsongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of a track at a URL, asking the server for the file's last 128 bytes only. */
public class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestProperty("Range", "bytes=-" + TrackInfo.ID3V1_SIZE);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return null;
                // A server that ignores the range sends the whole file.
                return TrackInfo.fromId3v1(tail(readAll(connection.getInputStream()), TrackInfo.ID3V1_SIZE));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void deliver(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
