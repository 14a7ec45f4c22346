package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the file named by FILENAME and broadcasts it with LOADED. A file that
 * does not exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.telbevik.jassmanaknewsongs.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.fromJson(new String(TrackInfoTask.readAll(openFileInput(filename)), "UTF-8"));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            reply.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException e) {
            reply.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
