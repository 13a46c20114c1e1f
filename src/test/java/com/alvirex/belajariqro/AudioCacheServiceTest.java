/*
 * Robolectric test that AudioCacheService sets up its notification channel and answers START as
 * not sticky. It also checks that the service relays the broadcasts of its four worker services
 * and passes status changes to a bound client's listener.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends HostTestCase {

  @Test
  public void startsWithItsReceiversAndServesABoundClient() {
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(action("START"), 0, 1));

    // each of the four receivers answers its service
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
    // A downloader broadcast comes back as DOWNLOADING with the same FROM_URI.
    manager.sendBroadcast(new Intent("com.alvirex.belajariqro.FileDownloader.broadcast.DOWNLOADING")
            .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3")
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
    manager.sendBroadcast(new Intent("com.alvirex.belajariqro.AudioCacheSaver.broadcast.SAVED")
            .putExtra(EXTRA + "FILENAME", ""));
    manager.sendBroadcast(new Intent("com.alvirex.belajariqro.AudioCacheLoader.broadcast.CANCELLED")
            .putExtra(EXTRA + "FILENAME", ""));
    // The updater's SAVED answer carries only KEY, and it comes back as DOWNLOADED with the key as
    // FROM_URI.
    manager.sendBroadcast(new Intent("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.SAVED")
            .putExtra(EXTRA + "KEY", "http://host/b.mp3"));
    // Delivers the local broadcasts posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://host/a.mp3", broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
    assertNotNull(broadcast("SAVED"));
    assertNotNull(broadcast("CANCELLED"));
    assertEquals("http://host/b.mp3", broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

    AudioCacheProvider provider = bind();
    final List<String> heard = new ArrayList<>();
    provider.setStatusListener(new AudioCacheProvider.StatusListener() {
      @Override
      public void onStatusChanged(String key, CacheItem.Status status) {
        heard.add(key + " " + status);
      }
    });
    provider.setItemStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
    // No looper idling is needed here, because the listener has already been called when
    // setItemStatus returns.
    assertEquals(List.of("http://host/c.mp3 QUEUED"), heard);
  }
}
