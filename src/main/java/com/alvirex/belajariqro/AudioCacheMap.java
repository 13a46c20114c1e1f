package com.alvirex.belajariqro;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The cache index: the items of the cached audio keyed by the audio's URL, and the folder of their
 * files. It holds at most capacity items: one more drops the lowest-priority item, the least
 * recently used among equals, and deletes that item's cached file. It is written to and read from
 * a stream as JSON.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean deleted);
  }

  /**
   * With capacity 0 every add is past capacity, but the item just added is never the one dropped,
   * so this map keeps at most one item.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Called under this map's lock from setStatus, and only when the status really changes.
   */
  AudioCacheProvider.StatusListener statusListener;
  DeleteListener deleteListener;

  private final int capacity;
  private String directory;
  // in access order: the least recently used item comes first
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int capacity, DeleteListener listener) {
    this.capacity = capacity;
    this.deleteListener = listener;
    // read replaces this default with the folder stored in the file.
    directory = new File(Environment.getExternalStorageDirectory(), "belajariqro/audio").getPath();
  }

  public final synchronized String getDirectory() {
    return directory;
  }

  public final synchronized boolean containsKey(String key) {
    // Unlike get, containsKey doesn't count as an access on the access-ordered map, so checking
    // for a key leaves the eviction order alone.
    return items.containsKey(key);
  }

  // a copy of the item; CacheItem.empty() for an unknown key
  public final synchronized CacheItem getItem(String key) {
    // get counts as a use and moves the item to the end, so just reading an item protects it from
    // eviction among equal priorities.
    CacheItem item = items.get(key);
    // A copy, so callers can't change the stored item outside the lock.
    return item != null ? item.copy() : CacheItem.empty();
  }

  public final synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  public final synchronized void setCached(String key, boolean cached) {
    // itemFor adds an unknown key, so every setter can register a key and, past capacity, evict
    // another item.
    itemFor(key).cached = cached;
  }

  public final synchronized void setStatus(String key, CacheItem.Status status) {
    CacheItem item = itemFor(key);
    // Setting the same status again calls no listener.
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  }

  public final synchronized void setPriority(String key, int priority) {
    itemFor(key).priority = priority;
  }

  public final synchronized void setStatusAtPriority(String key, int priority, CacheItem.Status status) {
    setPriority(key, priority);
    setStatus(key, status);
  }

  public final synchronized void setFilename(String key, String filename) {
    itemFor(key).filename = filename;
  }

  // the folder joined with the item's filename; "" for an unknown key or an item with no filename
  public final synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? pathOf(item) : "";
  }

  // the key of the item at path; "" when no item has that path
  public final synchronized String getKey(String path) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      // An item without a filename has path "", so getKey("") returns the first such key.
      if (pathOf(entry.getValue()).equals(path)) {
        return entry.getKey();
      }
    }
    return "";
  }

  /**
   * A filename that no item and no file in the folder uses, with the extension of the key's last
   * path segment.
   */
  public final synchronized String createFilename(String key) {
    String extension = "";
    String segment = Uri.parse(key).getLastPathSegment();
    if (segment != null && segment.lastIndexOf('.') >= 0) {
      extension = segment.substring(segment.lastIndexOf('.'));
    }
    // With 3 items the first name tried is "audio3.ogg", then "audio4.ogg", and so on until one is
    // free.
    int number = items.size();
    String filename;
    do {
      filename = "audio" + number++ + extension;
    } while (isUsed(filename));
    return filename;
  }

  /**
   * Takes over the items of other that this map lacks, and the filename and cached state of those
   * that other holds cached and this one does not.
   */
  public final void mergeFrom(AudioCacheMap other) {
    // Copying under other's lock before taking this one means the two maps' locks are never held
    // at once.
    Map<String, CacheItem> theirs = other.copyItems();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        CacheItem theirItem = entry.getValue();
        CacheItem item = items.get(entry.getKey());
        if (item == null) {
          // add may evict another item when this map is full.
          add(entry.getKey(), theirItem);
        }
        else if (theirItem.cached && !item.cached) {
          item.filename = theirItem.filename;
          item.cached = true;
        }
      }
    }
  }

  public final synchronized void write(OutputStream out) throws IOException {
    try {
      JSONArray array = new JSONArray();
      // Items are written in access order, and read adds them back in that order, which restores
      // recency.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject()
                .put("key", entry.getKey())
                .put("filename", item.filename)
                .put("cached", item.cached)
                .put("status", item.status.name())
                .put("priority", item.priority));
      }
      String json = new JSONObject().put("directory", directory).put("items", array).toString(2);
      out.write(json.getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (JSONException e) {
      // JSON errors surface as IOException, so callers handle a single exception type.
      throw new IOException(e);
    }
  }

  public final synchronized void read(InputStream in) throws IOException {
    // The stream is read to its end but not closed; the caller owns it.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, count);
    }
    try {
      JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      directory = json.getString("directory");
      JSONArray array = json.getJSONArray("items");
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        CacheItem item = new CacheItem();
        item.filename = object.getString("filename");
        item.cached = object.getBoolean("cached");
        // valueOf throws IllegalArgumentException for an unknown name, which is also reported as
        // IOException.
        item.status = CacheItem.Status.valueOf(object.getString("status"));
        item.priority = object.getInt("priority");
        // Items are added to those already held: a known key is replaced, capacity still evicts,
        // and items read before a failure stay.
        add(object.getString("key"), item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

  private synchronized Map<String, CacheItem> copyItems() {
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  private String pathOf(CacheItem item) {
    if (item.filename == null || item.filename.length() == 0) {
      return "";
    }
    return new File(directory, item.filename).getPath();
  }

  private boolean isUsed(String filename) {
    for (CacheItem item : items.values()) {
      if (filename.equals(item.filename)) {
        return true;
      }
    }
    // A file on disk that no item names still counts as used.
    return new File(directory, filename).exists();
  }

  private CacheItem itemFor(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      add(key, item);
    }
    return item;
  }

  private void add(String key, CacheItem item) {
    items.put(key, item);
    if (items.size() > capacity) {
      dropLowest(key);
    }
  }

  // drops the lowest-priority item other than the one just added, the least recently used first
  private void dropLowest(String added) {
    String key = null;
    CacheItem lowest = null;
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      // Strict < keeps the first, least recently used, item among equal priorities.
      if (!Objects.equals(entry.getKey(), added)
              && (lowest == null || entry.getValue().priority < lowest.priority)) {
        key = entry.getKey();
        lowest = entry.getValue();
      }
    }
    // Happens only when the added item is the only one.
    if (lowest == null) {
      return;
    }
    items.remove(key);
    String path = pathOf(lowest);
    // The file is deleted only if the item is cached and the file exists; the listener hears only
    // about attempted deletions, with their result.
    if (lowest.cached && path.length() > 0 && new File(path).exists()) {
      boolean deleted = new File(path).delete();
      if (deleteListener != null) {
        deleteListener.onDeleted(key, path, deleted);
      }
    }
  }
}
