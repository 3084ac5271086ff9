package com.syrilio.newalbum;

/**
 * One entry of the audio cache: the download state of a remote track and the name of its saved
 * file in the cache directory.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * True once the file named savedFileName holds the whole download.
     */
    public boolean saved;
    /**
     * A file name in the cache directory (AudioCacheMap.getDirectory), not a path; "" until a
     * download is queued.
     */
    public String savedFileName = "";
    public Status status = Status.NONE;
    /**
     * Last progress value set through AudioCacheMap.setProgress; not saved to the cache file.
     */
    public int progress;

    /**
     * A new entry with no name, not saved, status NONE: what the cache answers for an unknown URI.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
