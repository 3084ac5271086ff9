package com.syrilio.newalbum;

/**
 * One entry of the audio cache. SKELETON.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean saved;
    public String savedFileName = "";
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
