package com.syrilio.newalbum;

/**
 * Cache entries keyed by URI. SKELETON.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String filename, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.Callback statusCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void merge(AudioCacheMap other) {
    }

    public void setProgress(String uri, int progress) {
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
    }

    public void setStatus(String uri, CacheItem.Status status) {
    }

    public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }

    public void setSaved(String uri, boolean saved) {
    }

    public boolean isCached(String uri) { return false; }

    public boolean hasItem(String uri) { return false; }

    public CacheItem getItem(String uri) { return CacheItem.empty(); }

    public String getPath(String uri) { return ""; }

    public String getName(String uri) { return ""; }

    public void setName(String uri, String name) {
    }

    public String createName(String uri) { return ""; }

    public String getDirectory() { return ""; }
}
