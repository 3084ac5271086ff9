package com.syrilio.newalbum;

/**
 * The audio cache as its clients use it.
 */
public interface AudioCacheApi {
    interface Callback {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
