package com.telbevik.jassmanaknewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset in the playlist folder, a file at a URL, or a live stream. */
public class AudioItem implements Parcelable {
    /** How a track is reached; the names are the values of the *_track_types arrays, in lower case. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return name != null && name.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Files at a URL can be downloaded into the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** A shared text names the address of a track that others can reach too. */
    public boolean shouldShareUri() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
