package com.dallarix.klasikdj.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute on a background thread and reports on the main thread
 * whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onComplete(result);
    }
}
