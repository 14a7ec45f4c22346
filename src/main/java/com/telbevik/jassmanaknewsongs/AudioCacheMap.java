/*
 * Maps each track URI to a CacheItem record holding download status, progress, local path and a
 * downloaded flag. A record is created the first time any setter touches its URI. Lookups of
 * unknown URIs return CacheItem.empty() and store nothing. A status change is reported to the
 * single ItemListener. The map is saved as JSON through toJson and fromJson, and it travels
 * between components as a Parcel through writeToParcel and CREATOR. makeFilePath derives a URL's
 * file name in the app's audio_cache folder.
 */
package com.telbevik.jassmanaknewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbevik.jassmanaknewsongs.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;

/** The records of AudioCacheService, kept in the app's storage by AudioCacheSaver and AudioCacheLoader. */
public class AudioCacheMap implements CacheListenerHolder, Parcelable {
    /**
     * This shared instance is what AudioService uses to compute cached file paths, so those paths
     * match the ones this class produces.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * This map is accessed only under the instance lock, through record, getItem, hasItem, toJson
     * and writeToParcel.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private ItemListener listener;

    public AudioCacheMap() {
    }

    /** An unknown URI gets a record when something is set for it. */
    private synchronized CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        // The first setter call for a URI inserts a fresh CacheItem. Later calls reuse that same
        // record.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the shared empty item and adds no entry, so hasItem still returns
        // false for it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // The path depends on AppUtils.context, which AndromoActivity.onCreate sets.
        return new File(AppUtils.context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress alone does not notify the listener. Only status changes do.
        record(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        // Progress is written before setStatus, so the listener already sees the new progress when
        // it is told.
        record(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        record(uri).status = status;
        // The listener runs on the caller's thread, after the record has changed.
        if (listener != null) listener.onItemChanged(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        record(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        record(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return new File(makeFilePath(uri)).getName();
    }

    /** The file a URL is saved to: its hash, keeping the extension of its name. */
    @Override
    public String makeFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + extension).getPath();
    }

    /** The records as the cache file holds them: one object per URI. */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by its enum name, so fromJson can only read names that CacheState
            // still declares.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("progress", item.progress).put("path", item.path).put("downloaded", item.downloaded));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = map.record(uri);
            // A missing key makes the getters throw JSONException, and the whole load fails.
            item.status = CacheState.valueOf(record.getString("status"));
            item.progress = record.getInt("progress");
            item.path = record.getString("path");
            item.downloaded = record.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first, so createFromParcel knows how many records to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.path);
            // The boolean is written as 1 or 0. The reader treats only 1 as true.
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The fields are read back in the exact order writeToParcel wrote them: key, status
            // name, progress, path, flag.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.record(in.readString());
                item.status = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                item.downloaded = in.readInt() == 1;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
