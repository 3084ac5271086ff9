package com.syrilio.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's details in the background. A cancelled task never calls back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Callback {
        /**
         * Called on the main thread with the track's tags, or null when none could be read.
         */
        void onTrackInfo(AudioItem info);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Hands the tags to the callback; a task with another result overrides this.
     */
    @Override
    protected void onPostExecute(Result info) {
        if (callback != null) {
            callback.onTrackInfo((AudioItem) info);
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. The year
     * falls back to the leading year of the date tag. Null when no tag is there.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (year != null && year.matches("\\d{4}.*")) {
                year = year.substring(0, 4);
            }
        }
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        AudioItem info = new AudioItem();
        info.title = title != null ? title : "";
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    /**
     * Releases the retriever; a failure is only logged.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
