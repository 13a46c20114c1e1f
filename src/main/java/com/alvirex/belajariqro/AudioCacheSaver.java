package com.alvirex.belajariqro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the start intent's FILENAME to the app's private file of that
 * name, off the main thread, and answers SAVED, CANCELLED when no map is registered under the
 * name, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // started with startForegroundService
    startForeground(R.id.audio_cache_saver_notification,
            foregroundNotification(getApplicationContext()));
    return super.onStartCommand(intent, flags, startId);
  }

  // the notification of a service that writes a cache file in the foreground
  static Notification foregroundNotification(Context context) {
    // Posts on the "audio_cache" channel, which must exist on Android 8 and later.
    return new NotificationCompat.Builder(context, "audio_cache")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String result;
    // With no registered map, no file is opened, so an existing file is left untouched.
    if (cache == null) {
      result = "CANCELLED";
    }
    else {
      // MODE_PRIVATE replaces the file's whole contents.
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.write(out);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.alvirex.belajariqro.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    // Removes the notification once this intent is done.
    stopForeground(true);
  }
}
