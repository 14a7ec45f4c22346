package com.telbevik.jassmanaknewsongs;

import java.io.UnsupportedEncodingException;

/** A track's tags, read from its ID3v1 tag; empty strings where it has none. */
public class TrackInfo {
    static final int ID3V1_SIZE = 128;

    public String artist = "";
    public String album = "";
    public String year = "";

    /** Reads the tag from a file's last 128 bytes; a file without one gives empty tags. */
    static TrackInfo fromId3v1(byte[] tail) throws UnsupportedEncodingException {
        TrackInfo info = new TrackInfo();
        if (tail.length == ID3V1_SIZE && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
            info.artist = field(tail, 33, 30);
            info.album = field(tail, 63, 30);
            info.year = field(tail, 93, 4);
        }
        return info;
    }

    private static String field(byte[] tail, int offset, int length) throws UnsupportedEncodingException {
        int end = offset;
        while (end < offset + length && tail[end] != 0) end++;
        return new String(tail, offset, end - offset, "ISO-8859-1").trim();
    }
}
