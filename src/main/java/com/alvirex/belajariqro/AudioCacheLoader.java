package com.alvirex.belajariqro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by the start intent's FILENAME into a new map, off the main
 * thread, registers it under that name and answers LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Each answer carries MERGE_AND_DELETE of the start intent.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
    String result;
    // FileNotFoundException is a subclass of IOException, so it must be caught first, or a missing
    // file would answer ERROR instead of FILE_NOT_FOUND.
    try (InputStream in = openFileInput(filename)) {
      AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      cache.read(in);
      // The map is registered only after the whole file has been read, so a failed read registers
      // nothing.
      AudioCacheService.registerCache(filename, cache);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.alvirex.belajariqro.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
    // MERGE_AND_DELETE is passed through unchanged, false when absent, so the receiver knows what
    // the load was for.
    broadcast.putExtra("com.alvirex.belajariqro.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.alvirex.belajariqro.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
