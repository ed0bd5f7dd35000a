package com.mivorio.dev842139.app1020228;

/**
 * The status of a live (Shoutcast-style) stream, as read from its status page.
 */
public class DownloadResult {
    /**
     * One shared instance, so none() always returns the same object; its public fields are shared
     * by every caller.
     */
    private static final DownloadResult NONE = new DownloadResult();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title = "";

    /** The "no data" result; callers compare it by identity. */
    public static DownloadResult none() {
        return NONE;
    }

    /** The stream's current title, "" when it has none. */
    public String getTitle() {
        return title;
    }
}
