/*
 * Robolectric tests of writing the index to the app's private files and reading it back. They
 * cover a round trip into a fresh service, the ONLY_IF_CHANGED rule of SAVE_CACHE, loads that end
 * in ERROR, and a merge-and-delete load that folds an old file into the active map.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;

public class AudioCacheSaveLoadTest extends HostTestCase {

  /**
   * Reads the item through the service and checks all four of its fields.
   */
  private void assertItem(String key, String filename, boolean cached, CacheItem.Status status,
                          int priority) {
    CacheItem item = service.getCacheItem(key);
    assertEquals(filename, item.getFilename());
    assertEquals(cached, item.isCached());
    assertEquals(status, item.getStatus());
    assertEquals(priority, item.getPriority());
  }

  @Test
  public void aSavedIndexIsLoadedBackByAFreshService() throws Exception {
    selectNewCache("saved");
    // The filename is set on the map itself, because the provider interface has no setter for it.
    service.cacheMap.setFilename("http://host/a.mp3", "a.mp3");
    service.setItemPinned("http://host/a.mp3", true);
    service.setItemStatusAtPriority("http://host/a.mp3", 5, CacheItem.Status.DOWNLOADED);
    service.setItemStatusAtPriority("http://host/b.mp3", 2, CacheItem.Status.ERROR);
    start(action("SAVE_CACHE"));
    runUntil(received("SAVED"));
    assertEquals("saved", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("saved").exists());

    controller.destroy();
    runStartedServices();
    // Registering null under saved makes the fresh service read the file instead of reusing the
    // map still held in memory.
    AudioCacheService.registerCache("saved", null);
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    service.selectCache("saved", false);
    runUntil(received("LOADED"));
    assertItem("http://host/a.mp3", "a.mp3", true, CacheItem.Status.DOWNLOADED, 5);
    // b never had a filename, so it comes back with "" and not cached.
    assertItem("http://host/b.mp3", "", false, CacheItem.Status.ERROR, 2);
  }

  @Test
  public void saveOnlyIfChangedStartsASaverOnlyAfterAChange() throws Exception {
    selectNewCache("unchanged");
    service.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
    start(action("SAVE_CACHE"));
    runUntil(received("SAVED"));

    start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    // Nothing has changed since the last save, so no saver is started.
    assertNull(shadowOf(app).getNextStartedService());
    service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADING);
    start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    // After a change, the same request starts AudioCacheSaver.
    assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(app).peekNextStartedService().getComponent().getClassName());

    // a change made while that save is in flight is still unsaved when it ends
    Thread.sleep(5);
    service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
    runUntil(() -> count("SAVED") == 2);
    start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void aLoadWithoutAReadableFileEndsInError() throws Exception {
    // There is no file named missing, and the load ends in ERROR.
    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
    runUntil(received("ERROR"));
    // Cleared so that the next wait is not satisfied by the first ERROR.
    broadcasts.clear();
    try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
      // This writes truncated JSON, so reading the index fails.
      out.write("{\"items\":".getBytes());
    }
    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
    runUntil(received("ERROR"));
    // The failed read registers nothing and sends no LOADED.
    assertNull(AudioCacheService.getCache("broken"));
    assertNull(broadcast("LOADED"));
  }

  @Test
  public void aMergeAndDeleteLoadTakesThePlaceOfTheActiveMap() throws Exception {
    selectNewCache("current");
    service.setItemStatus("http://host/active.mp3", CacheItem.Status.QUEUED);
    // An older index with one downloaded item, written to the private file old.
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    old.setStatus("http://host/old.mp3", CacheItem.Status.DOWNLOADED);
    try (OutputStream out = app.openFileOutput("old", Context.MODE_PRIVATE)) {
      old.write(out);
    }

    // The loader is started directly, and it copies MERGE_AND_DELETE into its LOADED broadcast.
    app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "old")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));
    // Waits until the old file is gone.
    runUntil(() -> !app.getFileStreamPath("old").exists());
    assertNotNull(broadcast("LOADED"));
    // The active map keeps its own item, gains the old one and stays registered under current,
    // while nothing stays registered under old.
    assertTrue(service.isItemRegistered("http://host/active.mp3"));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("http://host/old.mp3").getStatus());
    assertSame(service.cacheMap, AudioCacheService.getCache("current"));
    assertNull(AudioCacheService.getCache("old"));
    // The merge also sets a preference flag keyed by the old filename.
    assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_old", false));
  }
}
