/*
 * Checks how the audio cache deletes an item, both through a DELETE action started on the service
 * and through a direct deleteCache call, on a key prepared by cachedFile. The tests expect the
 * following results. The file is removed, the item goes back to READY with no file, and a DELETED
 * broadcast carries the key and path. deleteCache returns false for an empty or unknown key or for
 * unmounted storage. A key whose file is already gone only gets a reset. A path that cannot be
 * removed ends in an ERROR broadcast.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class FileDeleteTaskTest extends HostTestCase {

  private static final String KEY = "http://host/a.mp3";

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
    File file = cachedFile(KEY);
    service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
    // The intent goes straight into onStartCommand, and runUntil then keeps the host running until
    // a DELETED broadcast has been recorded.
    start(action("DELETE").putExtra(EXTRA + "FROM_URI", KEY));
    runUntil(received("DELETED"));
    assertFalse(file.exists());
    assertFalse(service.hasFile(KEY));
    assertEquals(CacheItem.Status.READY, service.getCacheItem(KEY).getStatus());
    assertEquals(KEY, broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test
  public void deleteCacheAnswersWhetherTheKeyHasACachedFileOnMountedStorage() throws Exception {
    File file = cachedFile(KEY);
    assertFalse(service.deleteCache(""));
    assertFalse(service.deleteCache("http://host/unknown.mp3"));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertFalse(service.deleteCache(KEY));
    assertTrue(file.exists());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertTrue(service.deleteCache(KEY));
  }

  @Test
  public void aCachedKeyWhoseFileIsGoneIsOnlyReset() throws Exception {
    assertTrue(cachedFile(KEY).delete());
    service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
    assertTrue(service.deleteCache(KEY));
    assertFalse(service.hasFile(KEY));
    assertEquals(CacheItem.Status.READY, service.getCacheItem(KEY).getStatus());
    // Idling the main looper delivers any pending local broadcast, so a null here means no DELETED
    // was sent for a file that was already missing.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(broadcast("DELETED"));
  }

  @Test
  public void aFileThatCannotBeDeletedEndsInError() throws Exception {
    File file = cachedFile(KEY);
    // a folder that is not empty stands at the item's path
    assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
    assertTrue(service.deleteCache(KEY));
    runUntil(received("ERROR"));
    assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
            broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    // The item still counts as having a file, since its path could not be removed.
    assertTrue(service.hasFile(KEY));
  }
}
