/*
 * Robolectric tests of the cache index, both through a bound client and the service and on
 * AudioCacheMap directly. They cover item fields and their status broadcasts, eviction past
 * capacity with removal of the dropped item's file, and mergeFrom.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest extends HostTestCase {

  @Test
  public void aBoundClientSeesTheItemsItMade() {
    AudioCacheProvider provider = bind();
    provider.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
    provider.setItemPriority("http://host/a.mp3", 4);
    provider.setItemStatusAtPriority("http://host/b.mp3", 7, CacheItem.Status.ERROR);
    provider.setItemPinned("http://host/b.mp3", true);
    // a queued download gives the item a file in the cache folder
    assertTrue(provider.startDownload("http://host/c.ogg?v=1"));

    CacheItem a = provider.getCacheItem("http://host/a.mp3");
    assertEquals(CacheItem.Status.QUEUED, a.getStatus());
    assertEquals(4, a.getPriority());
    // a has a status and a priority but no filename, so it has neither a path nor a file.
    assertFalse(provider.hasFile("http://host/a.mp3"));
    assertEquals("", provider.getItemPath("http://host/a.mp3"));
    CacheItem b = provider.getCacheItem("http://host/b.mp3");
    assertEquals(CacheItem.Status.ERROR, b.getStatus());
    assertEquals(7, b.getPriority());
    // Pinning alone is enough for hasFile to answer true for b.
    assertTrue(provider.hasFile("http://host/b.mp3"));
    String directory = provider.getCurrentCacheDirectory();
    assertTrue(directory.startsWith(Environment.getExternalStorageDirectory().getPath()));
    String path = provider.getItemPath("http://host/c.ogg?v=1");
    assertEquals(directory, new File(path).getParent());
    // The query is not part of the last path segment c.ogg, so the generated filename still ends
    // in .ogg.
    assertTrue(path.endsWith(".ogg"));
    assertEquals("http://host/c.ogg?v=1", provider.getItemKey(path));
    assertTrue(provider.isItemRegistered("http://host/a.mp3"));

    CacheItem unknown = provider.getCacheItem("http://host/unknown.mp3");
    assertEquals(CacheItem.Status.READY, unknown.getStatus());
    assertEquals("", unknown.getFilename());
    assertFalse(unknown.isCached());
    assertEquals(0, unknown.getPriority());
    // Reading an unknown key answers the empty item without registering that key.
    assertFalse(provider.isItemRegistered("http://host/unknown.mp3"));
    assertEquals("", provider.getItemPath("http://host/unknown.mp3"));
    assertEquals("", provider.getItemKey(directory + "/none.mp3"));

    // Local broadcasts are posted to the main looper; idling it delivers them before they are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> changes = new ArrayList<>();
    for (Intent intent : broadcasts) {
      changes.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
    }
    // Only status changes are broadcast; the priority and pinning calls add no entries.
    assertEquals(List.of("http://host/a.mp3 QUEUED", "http://host/b.mp3 ERROR",
            "http://host/c.ogg?v=1 QUEUED"), changes);
  }

  @Test
  public void pastItsCapacityTheMapDropsTheLowestPriorityLeastRecentlyUsedItemAndItsFile()
          throws Exception {
    File file = cachedFile("old");
    service.setItemPriority("recent", 0);
    // Together with old and recent, this fills the map to exactly its capacity.
    for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
      service.setItemPriority("item" + i, 1);
    }
    // Reading old moves it behind recent in use order. So recent is met first and dropped at the
    // next addition, and old's file survives.
    service.getCacheItem("old");

    // A new key enters at priority 0 before its priority is set. The key being added is never the
    // one dropped.
    service.setItemPriority("one more", 1);
    assertFalse(service.isItemRegistered("recent"));
    assertTrue(file.exists());
    service.setItemPriority("and another", 1);
    // old is now the lowest item left, so it is dropped and its cached file is deleted.
    assertFalse(service.isItemRegistered("old"));
    assertFalse(file.exists());
    assertTrue(service.isItemRegistered("and another"));

    shadowOf(Looper.getMainLooper()).idle();
    // The deletion broadcast carries the key as FROM_URI and the deleted path as TO_PATH.
    assertEquals("old", broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test
  public void mergeFromTakesTheMissingItemsAndTheOtherMapsCachedFiles() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    AudioCacheMap other = new AudioCacheMap(10, null);
    map.setFilename("both", "mine.mp3");
    other.setFilename("both", "theirs.mp3");
    other.setCached("both", true);
    map.setFilename("kept", "kept.mp3");
    map.setCached("kept", true);
    other.setFilename("kept", "other.mp3");
    other.setCached("kept", true);
    other.setStatusAtPriority("new", 3, CacheItem.Status.DOWNLOADED);

    map.mergeFrom(other);
    // both is cached only in other, so map takes other's filename and cached state.
    assertEquals("theirs.mp3", map.getItem("both").getFilename());
    assertTrue(map.isCached("both"));
    // kept is cached in both maps, so map keeps its own filename.
    assertEquals("kept.mp3", map.getItem("kept").getFilename());
    // new is missing from map, so it is copied over with its status and priority.
    assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("new").getStatus());
    assertEquals(3, map.getItem("new").getPriority());
  }
}
