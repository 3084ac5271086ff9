package com.syrilio.newalbum;

/**
 * SKELETON.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, AudioItem> {
    UrlTrackInfoTask(Callback callback) {
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        return null;
    }
}
