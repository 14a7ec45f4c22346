/*
 * Keeps inserted rows in insertion order. Each insert returns a uri ending in the 1-based row
 * number, and getType and openFile parse that last segment back to a row to read its MIME type or
 * file path. Queries, updates and deletes change nothing.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store, which Robolectric lacks: it keeps what is inserted and serves its files. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Row n sits at index n-1, and rows are never removed, so the numbers handed out stay valid.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // For example, the first insert into .../audio/media returns .../audio/media/1.
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        // A uri whose last segment is not a number handed out by insert throws, either while
        // parsing or on the list lookup.
        return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.DATA));
        // The file stored under DATA is opened read-only, and a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null cursor means every query finds nothing.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
