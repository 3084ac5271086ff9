/*
 * Reads the playback mode from the default shared preferences; the class holds no state.
 */
package com.syrilio.newalbum;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "playback_mode" preference, STREAM when unset.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        // A stored name that matches no PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
