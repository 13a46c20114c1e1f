package com.alvirex.belajariqro;

import android.os.Environment;

final class StorageCheck {

  // whether external storage, where the audio files are kept, is mounted
  static boolean isAvailable() {
    // MEDIA_MOUNTED_READ_ONLY counts as unavailable, so true means readable and writable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
