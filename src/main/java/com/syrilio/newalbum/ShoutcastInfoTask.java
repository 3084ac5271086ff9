package com.syrilio.newalbum;

/**
 * SKELETON.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    ShoutcastInfoTask(Callback callback) {
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return null;
    }
}
