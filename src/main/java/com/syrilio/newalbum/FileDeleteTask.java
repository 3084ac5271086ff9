/*
 * Deletes the given paths on a background thread, then reports to the callback on the main thread
 * whether every delete succeeded.
 */
package com.syrilio.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop never runs and the result stays true.
        boolean result = true;
        for (String path : paths) {
            // Non-short-circuit &= still tries every remaining path after a failure, so a failed
            // first delete still lets the second run.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just drops the result.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
