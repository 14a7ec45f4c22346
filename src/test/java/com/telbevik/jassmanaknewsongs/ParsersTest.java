/*
 * Plain JUnit with no Robolectric runner, calling LoadResult.parse7Html, TrackInfo.fromId3v1 and
 * TimeFormatter.format directly.
 */
package com.telbevik.jassmanaknewsongs;

import org.junit.Test;

import java.io.UnsupportedEncodingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Reading a stream server's status page and a file's tags, and showing times. */
public class ParsersTest {
    @Test
    public void aStatusPageGivesItsFiguresAndATitleWithCommas() {
        // The fields are read in the order current, status, peak, max, unique, bitrate and title,
        // and the title keeps the commas that follow the sixth field.
        LoadResult result = LoadResult.parse7Html("<HTML><meta http-equiv=\"Pragma\"><body>3,1,9,50,2,96,A, B and C</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(96, result.bitrate);
        assertEquals("A, B and C", result.getSongTitle());
    }

    @Test
    public void anythingElseIsNoStatusPage() {
        assertNull(LoadResult.parse7Html("<html><body>Not found</body></html>"));
        // A non-numeric first field gives null even though there are seven fields.
        assertNull(LoadResult.parse7Html("x,1,2,3,4,5,title"));
    }

    @Test
    public void tagsComeFromAnId3v1TagAndAFileWithoutOneHasNone() throws UnsupportedEncodingException {
        // track returns 40000 zero bytes followed by the 128-byte tag, so the last 128 bytes are
        // exactly the tag.
        byte[] tail = LocalServer.track("Song");
        byte[] tag = java.util.Arrays.copyOfRange(tail, tail.length - TrackInfo.ID3V1_SIZE, tail.length);
        TrackInfo info = TrackInfo.fromId3v1(tag);
        assertEquals("Server Band", info.artist);
        assertEquals("Online", info.album);
        assertEquals("2022", info.year);
        // Zero bytes lack the "TAG" marker, so every field stays empty.
        assertEquals("", TrackInfo.fromId3v1(new byte[TrackInfo.ID3V1_SIZE]).artist);
        // Ten bytes is the wrong length, so the tag is not read at all.
        assertEquals("", TrackInfo.fromId3v1(new byte[10]).album);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // The negative time is clamped to zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms truncates to 65 s, which is 1 minute and 5 seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 3661000 ms is 3661 s, which is 1 hour, 1 minute and 1 second, so the hour form is used.
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
