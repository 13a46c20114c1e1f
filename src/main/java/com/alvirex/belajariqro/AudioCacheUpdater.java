package com.alvirex.belajariqro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that belongs to another cache file than the active one (SET_DOWNLOADED): KEY
 * is downloaded at PATH in the cache named by AUDIO_CACHE_FILENAME, the registered map of that name
 * or else the one in its file, which is written back. Answers SAVED, or ERROR when the file can't
 * be read or written.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // started with startForegroundService
    startForeground(R.id.audio_cache_updater_notification,
            AudioCacheSaver.foregroundNotification(getApplicationContext()));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.alvirex.belajariqro.extra.KEY");
    String path = intent.getStringExtra("com.alvirex.belajariqro.extra.PATH");
    String result;
    try {
      // A registered map is updated in memory, so its holder sees the change. Otherwise a new map
      // is read from the file.
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A missing file leaves the new map empty; the write below creates the file.
        try (InputStream in = openFileInput(filename)) {
          cache.read(in);
        } catch (FileNotFoundException notFound) {
          // no file yet: the new map starts it
        }
      }
      // Only the name is kept; the path is rebuilt from the map's folder, so PATH must lie in that
      // folder.
      cache.setFilename(key, new File(path).getName());
      cache.setCached(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      // The write is inside the outer try, so a failed write answers ERROR.
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.write(out);
      }
      result = "SAVED";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.alvirex.belajariqro.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.alvirex.belajariqro.extra.KEY", key);
    broadcast.putExtra("com.alvirex.belajariqro.extra.PATH", path);
    // AUTOPLAY and AUTOPLAY_INTENT are passed through so the receiver can still start playback.
    broadcast.putExtra("com.alvirex.belajariqro.extra.AUTOPLAY",
            intent.getBooleanExtra("com.alvirex.belajariqro.extra.AUTOPLAY", false));
    // The cast selects the Parcelable overload of putExtra; the value is null when absent.
    broadcast.putExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT",
            (Parcelable) intent.getParcelableExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
