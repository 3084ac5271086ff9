package com.syrilio.newalbum;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    AssetTrackInfoTask(Callback callback) {
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
