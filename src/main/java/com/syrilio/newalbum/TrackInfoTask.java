package com.syrilio.newalbum;

import android.os.AsyncTask;

/**
 * Fetches a track's details in the background. SKELETON.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Callback {
        void onTrackInfo(AudioItem info);
    }
}
