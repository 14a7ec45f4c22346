/*
 * Reads the ID3v1 tags from the end of an asset track in the background. doInBackground takes the
 * asset's file descriptor, skips to the tag block at the file's tail, and parses it with
 * TrackInfo.fromId3v1. The descriptor is closed whether or not reading succeeds. deliver hands the
 * result, which may be null, to the callback given at construction.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of an asset track through its file descriptor. */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetFileTask(TrackInfoCallback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            InputStream in = file.createInputStream();
            // This keeps only the last ID3V1_SIZE bytes. A file shorter than that block clamps to
            // 0 and is read from the start.
            long skip = Math.max(file.getLength() - TrackInfo.ID3V1_SIZE, 0);
            while (skip > 0) skip -= in.skip(skip);
            return TrackInfo.fromId3v1(readAll(in));
        } catch (IOException e) {
            // A read failure yields a null TrackInfo rather than an exception.
            return null;
        } finally {
            try {
                // Closing here releases the descriptor on both the success and the failure path.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void deliver(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
