package com.rendario.tyjfjy;

/**
 * A stream server's status as its status page gives it: whether the stream is up (status 1) or
 * down (0), the listener counts, the bitrate in kbit/s and the song now playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The shared "nothing known" value that screens compare against. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast v1 status page (/7.html): its body holds seven comma-separated values,
     * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song
     * title; the title may itself hold commas. Returns null when the text is not such a page.
     */
    static StreamMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            StreamMetadata m = new StreamMetadata();
            m.currentListeners = Integer.parseInt(values[0].trim());
            m.status = Integer.parseInt(values[1].trim());
            m.peakListeners = Integer.parseInt(values[2].trim());
            m.maxListeners = Integer.parseInt(values[3].trim());
            m.uniqueListeners = Integer.parseInt(values[4].trim());
            m.bitrate = Integer.parseInt(values[5].trim());
            m.songTitle = values[6].trim();
            return m;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
