/*
 * Runs on the IntentService worker thread. It turns the parcelled AudioCacheMap into UTF-8 JSON
 * and writes it to the named private app file, replacing earlier contents. It then broadcasts
 * SAVED, or ERROR if writing or JSON conversion failed.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the AUDIO_CACHE map to the file named by FILENAME and broadcasts SAVED, or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.telbevik.jassmanaknewsongs.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        try {
            // With MODE_PRIVATE the file is overwritten, not appended to.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                // The stream is closed even when the write throws.
                out.close();
            }
        } catch (IOException | JSONException e) {
            // Swapping the action keeps the same reply intent, so ERROR still carries FILENAME.
            reply.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        }
        // Every reply carries FILENAME, so a receiver can match it to the save it asked for.
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
