package com.alvirex.belajariqro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, and tells its callback on the main
 * thread whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface Callback {
    void onFinished(boolean deleted);
  }

  private final Callback callback;

  FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // Every path is tried even after a failure. A missing file counts as not deleted.
      if (!new File(path).delete()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // Runs on the main thread.
    callback.onFinished(deleted);
  }
}
