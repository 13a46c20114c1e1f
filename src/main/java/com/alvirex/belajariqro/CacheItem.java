package com.alvirex.belajariqro;

/**
 * One cached audio item: its filename in the cache folder, whether its file is cached, its status
 * and its priority. AudioCacheMap holds and changes the items.
 */
public class CacheItem {

  public enum Status {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  /**
   * "" rather than null, so a new or unknown item reports no filename as "".
   */
  String filename = "";
  boolean cached;
  Status status = Status.READY;
  /**
   * Defaults to 0. Past capacity the lowest priority is dropped first.
   */
  int priority;

  // the item of an unknown key: no filename, not cached, READY, priority 0
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * A separate item with the same values, so changing it leaves the stored item alone.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.filename = filename;
    item.cached = cached;
    item.status = status;
    item.priority = priority;
    return item;
  }

  public final String getFilename() {
    return filename;
  }

  public final boolean isCached() {
    return cached;
  }

  public final Status getStatus() {
    return status;
  }

  public final int getPriority() {
    return priority;
  }
}
