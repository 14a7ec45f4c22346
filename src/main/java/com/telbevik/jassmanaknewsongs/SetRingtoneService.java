/*
 * Handles each intent on the IntentService's worker thread, one at a time. onHandleIntent reads
 * the item, the asset folder and the sound kind from extras named with PREFIX. It then picks the
 * public folder for that kind, copies the track there through open and copy, and inserts the copy
 * into the media store with only that kind's flag set. Last, it makes the new media-store entry
 * the default for that kind. A failure at any step turns the single reply broadcast into ERROR.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * AUDIO_FOLDER, a downloaded file, or the file at its URL) into the shared folder for that kind
 * of sound, registers it with the media store as that kind, and sets it. Broadcasts RINGTONE_SET,
 * or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so senders and receivers must use the
     * full strings, for example PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.telbevik.jassmanaknewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any value other than alarm or notification
        // also lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // The folder is created if it is absent; if that fails, FileOutputStream throws a
            // FileNotFoundException, which the IOException branch catches.
            target.getParentFile().mkdirs();
            copy(open(item, folder), new FileOutputStream(target));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three kind flags is true, and none is true for an unknown type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Insert returns null when the provider rejects the row; turning that into an
            // IOException sends it down the ERROR path.
            if (soundUri == null) throw new IOException("The media store did not take " + target);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // The type is echoed so that the receiver knows which default was changed.
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The reply is sent on success and on failure alike; only its action tells which.
        sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // When a folder is given, assets are looked up under it, so folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Other items prefer the downloaded copy at the path AudioCacheMap.EMPTY makes for the
        // uri, and fall back to reading the uri over the network.
        File cached = new File(AudioCacheMap.EMPTY.makeFilePath(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns the number of bytes filled, or -1 at the end of the stream, so each
            // pass writes exactly what was read.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            // Both streams are closed here even when the copy fails part-way.
            in.close();
            out.close();
        }
    }
}
