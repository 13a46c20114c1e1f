/*
 * Declares what a client bound to the audio cache can do: start downloads, delete cached files,
 * look up items by key or by path, and set their priority, status and pinning. A StatusListener
 * hears status changes.
 */
package com.alvirex.belajariqro;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService works with; it gets the service through ServiceBinder.
 */
public interface AudioCacheProvider {

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  void setStatusListener(StatusListener listener);

  boolean download(String key, boolean flush, boolean autoplay, PendingIntent autoplayIntent);

  boolean startDownload(String key);

  boolean deleteCache(String key);

  CacheItem getCacheItem(String key);

  boolean isItemRegistered(String key);

  boolean hasFile(String key);

  String getItemPath(String key);

  String getItemKey(String path);

  void setItemPriority(String key, int priority);

  void setItemStatus(String key, CacheItem.Status status);

  void setItemStatusAtPriority(String key, int priority, CacheItem.Status status);

  /**
   * In the tests, pinning an item makes hasFile answer true, and the item is saved as cached.
   */
  void setItemPinned(String key, boolean pinned);

  String getCurrentCacheDirectory();
}
