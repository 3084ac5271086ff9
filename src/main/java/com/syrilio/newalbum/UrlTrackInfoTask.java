package com.syrilio.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, AudioItem> {
    UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
