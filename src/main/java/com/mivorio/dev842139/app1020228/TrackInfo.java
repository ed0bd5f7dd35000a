package com.mivorio.dev842139.app1020228;

/**
 * The tags of one track, as the track-info dialog shows them.
 */
public class TrackInfo {
    /**
     * Each field is null until a task sets it.
     */
    public String artist;
    public String album;
    public String year;
}
