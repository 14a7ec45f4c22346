package com.telbevik.jassmanaknewsongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A lookup behind the track-info dialog. It runs in the background; a result of null is a failed
 * lookup, which runs the failure callback on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Runnable failure;

    TrackInfoTask(Runnable failure) {
        this.failure = failure;
    }

    protected abstract void deliver(Result result);

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            deliver(result);
        } else {
            failure.run();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static byte[] tail(byte[] data, int length) {
        byte[] tail = new byte[Math.min(length, data.length)];
        System.arraycopy(data, data.length - tail.length, tail, 0, tail.length);
        return tail;
    }
}
