package com.syrilio.newalbum;

/**
 * SKELETON.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
