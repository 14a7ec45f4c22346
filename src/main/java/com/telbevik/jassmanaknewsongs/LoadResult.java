package com.telbevik.jassmanaknewsongs;

/** A stream server's status as its Shoutcast "7.html" page gives it. */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero while the server has a source streaming. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for "no figures"; compare with ==. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page's body, "current,status,peak,max,unique,bitrate,song title"; the title may
     * hold commas itself. Returns null for anything else.
     */
    static LoadResult parse7Html(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
