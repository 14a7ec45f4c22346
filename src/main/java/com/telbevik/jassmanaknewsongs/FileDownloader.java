/*
 * Runs each download request on a new thread, streaming the HTTP body into a ".part" file beside
 * the target and renaming it into place on success, then broadcasting the outcome with the URI and
 * target path. A cancel request only marks its URI in a shared set that download threads poll
 * between buffer writes. A count of live downloads lets the last finishing thread stop the
 * service.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH on a thread of its own, so that a CANCEL for the same URI can
 * reach it meanwhile. It refuses an answer of one of the UNACCEPTABLE_MIME_TYPES and broadcasts
 * DOWNLOADING, then DOWNLOADED (echoing AUTOPLAY), CANCELLED or ERROR.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.telbevik.jassmanaknewsongs.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Written by onStartCommand on the main thread and read by the download threads, hence the
     * synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Downloads started and not yet finished; changed only under the service's monitor, both where
     * it rises and where it falls.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(uri);
        } else {
            // A new request clears any earlier cancel mark for the same URI, so a stale mark
            // cannot stop it.
            cancelled.remove(uri);
            synchronized (this) {
                running++;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, uri);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String uri) {
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        Intent reply = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        // The body goes to toPath plus ".part", so an unfinished file never carries the target's
        // name.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Drops parameters before the refusal check: "audio/mpeg; charset=x" gives
                // "audio/mpeg", and a missing header gives "".
                String mimeType = type != null ? type.split(";")[0].trim() : "";
                // Any status other than 200 ends in ERROR with the code in the message.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("Refused " + mimeType + " for " + uri);
                }
                // DOWNLOADING is sent only after both checks pass, just before bytes are written.
                broadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING"), uri, toPath);
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel mark is checked after each read of up to 8192 bytes, so a cancel
                    // stops the copy within one buffer.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(uri); ) out.write(buffer, 0, n);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests and clears the mark; a cancel that arrives after the last buffer
            // still turns a finished copy into CANCELLED and deletes it.
            if (cancelled.remove(uri)) {
                part.delete();
                reply.setAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
            } else if (!part.renameTo(new File(toPath))) {
                throw new IOException("Cannot write " + toPath);
            }
            // AUTOPLAY is echoed on both DOWNLOADED and CANCELLED replies, defaulting to false.
            reply.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        } catch (IOException e) {
            // An IO failure, HTTP error or refused type removes the partial file before ERROR goes
            // out with the exception's message.
            part.delete();
            reply.setAction(PREFIX + "FileDownloader.broadcast.ERROR");
            reply.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        }
        broadcast(reply, uri, toPath);
        synchronized (this) {
            // Only the last running download stops the service; a download started meanwhile has
            // already raised the count and keeps it alive.
            if (--running == 0) stopSelf();
        }
    }

    private void broadcast(Intent intent, String uri, String toPath) {
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
