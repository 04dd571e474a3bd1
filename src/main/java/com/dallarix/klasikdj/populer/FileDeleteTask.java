package com.dallarix.klasikdj.populer;

import android.os.AsyncTask;

// SKELETON: replaced by the cache work (issue 3)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback { void onComplete(boolean result); }
    FileDeleteTask(DeleteCallback callback) { }
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
