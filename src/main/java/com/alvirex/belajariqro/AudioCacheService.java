/*
 * Keeps an index of downloaded audio files (AudioCacheMap, keyed by source URI) for an Android
 * app, hands downloads, saves, loads and index updates to separate services, and turns their local
 * broadcasts into status changes and its own AudioCache broadcasts. Requests arrive as
 * onStartCommand actions or as AudioCacheProvider calls through the binder. download() queues a
 * FileDownloader job and raises activeDownloadCount, which keeps the service in the foreground;
 * each finish, cancel or error for a tracked key lowers the count, and at zero the index is saved
 * and the foreground is dropped. The pending save and load names reject repeated requests for a
 * file already in flight, and lastChangeTime against lastSaveTime decides whether a save is
 * needed.
 */
package com.alvirex.belajariqro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bound client receives a ServiceBinder wrapping this instance from onBind and calls the
 * public AudioCacheProvider methods directly. Started clients use the action strings handled in
 * onStartCommand instead.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

  /**
   * Capacity handed to every AudioCacheMap created here: the field initializer, onCreate when the
   * map is missing or EMPTY, and selectCache when nothing is registered under the requested name.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  // receivers for the broadcasts of the downloader, saver, loader and updater services
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  // time of the last change and of the last save
  private long lastChangeTime;
  /**
   * Both times are wall-clock milliseconds and start at zero, so a new instance counts as
   * unchanged until the first status change or LOADED stamps lastChangeTime.
   */
  private long lastSaveTime;

  // cache maps registered by file name
  private static Map<String, AudioCacheMap> cacheRegistry;

  // save operation state
  private String pendingSaveFilename;
  /**
   * Time the save of pendingSaveFilename was requested. It is copied into lastSaveTime only when
   * the saver reports SAVED for that same name, so a cancelled or failed save leaves the index
   * counted as changed.
   */
  private long pendingSaveTime;

  // load operation state
  private String pendingLoadFilename;

  // defer a load operation against a cache that we are currently saving
  private String deferredLoadFilename = "";

  // keys of downloads that are queued or running
  private Set<String> pendingDownloads;

  // number of foreground starts; the service leaves the foreground when it drops to zero
  private int activeDownloadCount;

  /**
   * Assigned in onCreate, and every notify method sends through it, so those methods need onCreate
   * to have run first.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Used to create the notification channel and to refresh the shared download notification in
   * place as progress arrives.
   */
  private NotificationManager notificationManager;

  // force keep alive in foreground ONLY WHILE download jobs are active
  private void startForegroundNotification(Notification notification) {
    // One increment per queued job, and the receivers make one decrement per terminal broadcast
    // they handle. startForeground with the same id replaces the visible notification, so all
    // concurrent downloads share a single one.
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  // broadcasts the outcome of deletions made by the cache map
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean deleted) {
      // A successful delete reports key and path as DELETED. A failed one becomes an ERROR
      // broadcast whose message names the path.
      if (deleted) {
        notifyDeleted(key, path);
      }
      else {
        notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  // the actual cache index itself
  AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

  /**
   * Installed on every map the service adopts (onCreate, selectCache and merge-and-delete loads).
   * Each change stamps lastChangeTime, which makes hasChangedSinceSave true until the next
   * completed save, then broadcasts STATUS_CHANGE and forwards the change to the external
   * listener.
   */
  private AudioCacheProvider.StatusListener itemListener = new AudioCacheProvider.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      notifyStatusChange(key, status);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Holds at most one listener; setStatusListener replaces it, and passing null stops forwarding
   * while the STATUS_CHANGE broadcasts continue.
   */
  private AudioCacheProvider.StatusListener externalStatusListener;

  public final void setStatusListener(AudioCacheProvider.StatusListener listener) {
    externalStatusListener = listener;
  }

  private NotificationCompat.Builder notificationBuilder;

  /**
   * Built once and reused, so values set for one notification persist into later builds unless
   * they are overwritten. download() resets only the text, and progress updates set both the text
   * and the bar. The channel id matches the channel created in onCreate on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
              "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The set is created on first use and set back to null by the receivers once it empties. Because
   * ArraySet ignores duplicates, the key added by download() and again by the DOWNLOADING
   * broadcast leaves a single entry.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Saves the active map under the given name, which may differ from currentCacheName. SAVE_CACHE
   * passes its FILENAME extra here.
   */
  final void saveCache(String filename) {
    saveCacheFile(filename, cacheMap);
  }

  /**
   * This and the other thin delegations become no-ops, or return their defaults, once onDestroy
   * has set cacheMap to null.
   */
  public final void setItemPriority(String key, int priority) {
    if (cacheMap != null) {
      cacheMap.setPriority(key, priority);
    }
  }

  public final void setItemStatusAtPriority(String key, int priority, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatusAtPriority(key, priority, status);
    }
  }

  public final void setItemStatus(String key, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  /**
   * Carries the same extras as notifyDownloaded but uses its own action, so listeners can tell
   * that no download ran and the file was already on disk.
   */
  private void notifyAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FROM_URI", key);
    intent.putExtra("com.alvirex.belajariqro.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The comparison is strict, so equal timestamps count as saved. For example, a change stamped at
   * 5000 and a save requested at 5000 give false.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  final void notifyDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FROM_URI", key);
    intent.putExtra("com.alvirex.belajariqro.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Writes under currentCacheName, so before any cache is selected the empty name makes
   * saveCacheFile do nothing.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      saveCacheFile(currentCacheName, cacheMap);
    }
  }

  /**
   * A null or empty name is ignored. A null map removes the entry, which matters because
   * ConcurrentHashMap rejects null values. The registry is static, so it is shared by every
   * service instance and outlives onDestroy.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(filename, cache);
        }
        else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Writes the flag "notfound_" plus the file name into the private "AudioCacheService"
   * preferences. apply() commits it asynchronously, and nothing here waits for the write.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs =
              context.getSharedPreferences("AudioCacheService",
                      Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns "" when no map is active rather than null.
   */
  public final String getCurrentCacheDirectory() {
    String path = "";
    if (cacheMap != null) {
      path = cacheMap.getDirectory();
    }
    return path;
  }

  /**
   * A null map, an empty name, or a name whose save is still in flight is skipped, so a repeat
   * request is dropped rather than queued. A different name replaces pendingSaveFilename, and
   * after that the SAVED broadcast for the first name is ignored. The intent carries only the file
   * name, so the map is registered under that name before the saver starts. On API 26 and later,
   * startForegroundService requires the started service to call startForeground itself soon
   * afterwards.
   */
  private void saveCacheFile(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null &&
            !filename.equals(pendingSaveFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      intent.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
      pendingSaveFilename = filename;
      pendingSaveTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Returns null for a null or empty name, before anything has been registered, or when the name
   * has no entry.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }
    else {
      return null;
    }
  }

  /**
   * Sends an empty FILE extra and no ERROR_MESSAGE, so listeners learn only that something failed.
   */
  final void notifyError() {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true when the key is already pending, is already cached with its file present, or has
   * had a job started. It returns false when there is no map, the key is empty, or storage is
   * unavailable. With flush true the cached check is skipped, so a present file is downloaded
   * again. For example, a cached key with its file on disk gives READY, an ALREADY_IN_CACHE
   * broadcast and true, without starting a job.
   */
  public final boolean download(String key, boolean flush, boolean autoplay, PendingIntent autoplayIntent) {
    // a download of this key is already queued or running
    if (isPending(key)) {
      return true;
    }

    if (cacheMap != null && key != null && key.length() > 0) {
      // A key marked cached whose file has vanished falls through and is downloaded again.
      if (!flush && cacheMap.isCached(key)) {
        String path = cacheMap.getPath(key);
        if (new File(path).exists()) {
          cacheMap.setStatus(key, CacheItem.Status.READY);
          notifyAlreadyInCache(key, path);
          return true;
        }
      }
      if (StorageCheck.isAvailable()) {
        // The status is set before any job exists, so listeners see QUEUED even though no download
        // has started yet.
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        // mkdirs returns false if the directory already exists
        new File(cacheMap.getDirectory()).mkdirs();
        // The generated name is stored on the item before getPath is read two lines below, so the
        // TO_PATH extra points at the new file.
        String filename = cacheMap.createFilename(key);
        cacheMap.setFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alvirex.belajariqro.extra.FROM_URI", key);
        intent.putExtra("com.alvirex.belajariqro.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.alvirex.belajariqro.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alvirex.belajariqro.extra.AUTOPLAY", autoplay);
        // Tags the job with the cache active now. If another cache is selected before the job
        // finishes, FileDownloaderReceiver sees a different name and hands the result to
        // AudioCacheUpdater.
        intent.putExtra("com.alvirex.belajariqro.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.alvirex.belajariqro.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.alvirex.belajariqro.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.alvirex.belajariqro.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        // The foreground count rises before the job starts, and the key is added to
        // pendingDownloads last, so isPending stays false for this key until after startService
        // has been called.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        addPendingDownload(key);
        return true;
      }
    }
    return false;
  }

  /**
   * A name equal to pendingLoadFilename is ignored until a loader broadcast clears it. A matching
   * deferred name is cleared here so that the saver receivers do not start the same load again.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
      pendingLoadFilename = filename;
      startService(intent);
      if (filename.equals(deferredLoadFilename)) {
        deferredLoadFilename = "";
      }
    }
  }

  /**
   * Returns CacheItem.empty() instead of null when no map is active.
   */
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    else {
      return CacheItem.empty();
    }
  }

  public final boolean isItemRegistered(String key) {
    if (cacheMap != null) {
      return cacheMap.containsKey(key);
    }
    else {
      return false;
    }
  }

  final void notifyLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports the map's cached flag only; unlike download(), it does not check that the file exists
   * on disk.
   */
  public final boolean hasFile(String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    else {
      return false;
    }
  }

  /**
   * Pinning sets the same cached flag that downloads set and that hasFile reads, so unpinning
   * makes hasFile false even when the file remains on disk.
   */
  public final void setItemPinned(String key, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setCached(key, pinned);
    }
  }

  public final String getItemPath(String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    else {
      return "";
    }
  }

  /**
   * Reverse lookup from a file path to its key, which returns "" when no map is active.
   */
  public final String getItemKey(String path) {
    if (cacheMap != null) {
      return cacheMap.getKey(path);
    }
    else {
      return "";
    }
  }

  /**
   * A plain download: no flush, no autoplay, and no autoplay intent.
   */
  public final boolean startDownload(String key) {
    return download(key, false, false, null);
  }

  /**
   * A null key is never pending, and the null check on the set covers the state where the
   * receivers emptied it.
   */
  final boolean isPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * The result says whether the item was cached when the call was made, not whether the file was
   * removed. An existing file is deleted asynchronously and the callback later clears the flag,
   * sets READY and broadcasts. A file that is already missing has its flag cleared at once with no
   * broadcast. Unavailable storage returns false and leaves everything unchanged.
   */
  public final boolean deleteCache(final String key) {
    boolean hadFile;
    if (cacheMap == null || key == null || key.length() <= 0 || !StorageCheck.isAvailable()) {
      hadFile = false;
    }
    else {
      hadFile = cacheMap.isCached(key);
      if (hadFile) {
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            // The callback runs after deleteCache has returned and reads the cacheMap field as it
            // stands at that time.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
              @Override
              public final void onFinished(boolean deleted) {
                if (deleted) {
                  cacheMap.setCached(key, false);
                  cacheMap.setStatus(key, CacheItem.Status.READY);
                  notifyDeleted(key, path);
                }
                else {
                  notifyErrorFor(key,
                                 getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            task.execute(path);
          }
          else {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
          }
        }
      }
    }
    return hadFile;
  }

  /**
   * Puts the message in the FILE extra and adds no ERROR_MESSAGE, unlike notifyErrorFor, which
   * puts the key in FILE and the message in ERROR_MESSAGE.
   */
  final void notifyError(String message) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FILE", message);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyErrorFor(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.alvirex.belajariqro.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FROM_URI", key);
    intent.putExtra("com.alvirex.belajariqro.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);

  }

  /**
   * Used by both the loader and saver receivers, so FILENAME may name a cache whose save was
   * cancelled or one whose load was cancelled.
   */
  final void notifyCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  // broadcasts a status change of an item
  void notifyStatusChange(String key, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Listeners receive the enum constant's name as a string, such as "DOWNLOADING", and must
    // parse it back themselves.
    intent.putExtra("com.alvirex.belajariqro.extra.STATUS", status.name());
    intent.putExtra("com.alvirex.belajariqro.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Name of the cache file the active map belongs to. It stays "" until selectCache runs, and
   * saves, download tags and the loader's LOADED check all read it.
   */
  String currentCacheName = "";

  // service lifecycle handling
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder object that wraps this same service instance.
    return new ServiceBinder<>(this);
  }

  /**
   * Sets up the broadcast manager, the low-importance silent channel and the active map, then
   * registers four receivers, each for its own service's action prefix. The null checks on each
   * receiver mean a receiver that is already registered is not registered twice.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel)
              , NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The field initializer normally supplies a map, so this mainly replaces the EMPTY sentinel.
    // The status listener is attached in either case, because the initializer does not set it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
    }
    cacheMap.statusListener = itemListener;
    if (fileDownloaderReceiver == null) {
      IntentFilter intentFilter =
              new IntentFilter("com.alvirex.belajariqro.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.alvirex.belajariqro.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.alvirex.belajariqro.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.alvirex.belajariqro.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.alvirex.belajariqro.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.alvirex.belajariqro.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.alvirex.belajariqro.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.alvirex.belajariqro.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Clears any leftover pending save name, so the first save request of this instance is not
        // blocked by it.
        pendingSaveFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter =
              new IntentFilter("com.alvirex.belajariqro.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.alvirex.belajariqro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.alvirex.belajariqro.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.alvirex.belajariqro.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Clears any leftover pending load name in the same way, so the first loadCache call can
        // start.
        pendingLoadFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered before saveIfChanged runs, so this instance never sees the outcome
   * of that final save. The map stays in the static registry, and its listeners are detached so
   * that it no longer calls back into a destroyed service.
   */
  @Override
  public void onDestroy() {
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    // From here on, the provider methods that guard cacheMap return their defaults. The receivers
    // that use the map without a check are no longer registered.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM only start the service, and an unknown action
    // is ignored. Every path returns START_NOT_STICKY, so the system does not restart the service
    // after killing it.
    String action = intent.getAction();
    if (action.equals("com.alvirex.belajariqro.AudioCache.action.START")) {
      // nothing to do
    }
    else {
      if (action.equals("com.alvirex.belajariqro.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
        // An empty FILENAME falls back to the current cache. If no cache is selected either,
        // nothing is saved.
        if (filename == null || filename.length() == 0) {
          filename = currentCacheName;
          if (currentCacheName == null || currentCacheName.length() <= 0) {
            return START_NOT_STICKY;
          }
        }
        boolean dirty = true;
        // With ONLY_IF_CHANGED set, the save runs only when a status change or load has happened
        // since the last completed save.
        boolean onlyIfChanged =
                intent.getBooleanExtra("com.alvirex.belajariqro.extra.ONLY_IF_CHANGED", false);
        if (onlyIfChanged) {
          dirty = hasChangedSinceSave();
        }
        if (dirty) {
          saveCache(filename);
        }
      }
      else {
        if (action.equals("com.alvirex.belajariqro.AudioCache.action.LOAD_CACHE")) {
          String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
          if (filename == null || filename.length() == 0) {
            filename = currentCacheName;
            if (currentCacheName == null || currentCacheName.length() <= 0) {
              return START_NOT_STICKY;
            }
          }
          loadCache(filename);
        }
        else {
          if (action.equals("com.alvirex.belajariqro.AudioCache.action.SET_ITEM")) {
            // nothing to do
          }
          else {
            if (action.equals("com.alvirex.belajariqro.AudioCache.action.DOWNLOAD")) {
              // The OVERWRITE extra becomes download()'s flush flag, and the result of download()
              // is not used.
              download(intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI"),
                       intent.getBooleanExtra("com.alvirex.belajariqro.extra.OVERWRITE", false),
                       intent.getBooleanExtra("com.alvirex.belajariqro.extra.AUTOPLAY", false),
                       intent.getParcelableExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT"));
            }
            else {
              if (action.equals("com.alvirex.belajariqro.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI"));
              }
            }
          }
        }
      }
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Makes the map registered under the given name the active one. If none is registered, an empty
   * map is created, registered and loaded, and the loader's LOADED broadcast later calls back here
   * with languageChanged true, so the map registered at that time adopts the entries of the map
   * active at that time. The new map is given this service's listeners in both branches.
   */
  final void selectCache(String filename, boolean languageChanged) {
    AudioCacheMap newCache  = getCache(filename);
    if (newCache == null) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
      cacheMap.statusListener = itemListener;
      registerCache(filename, cacheMap);
      loadCache(filename);
    }
    else {
      newCache.deleteListener = mapListener;
      newCache.statusListener = itemListener;
      // Entries move from the old map into the new one only when languageChanged is true and the
      // two maps are different objects. Otherwise the old map's entries stay in its own registry
      // entry.
      if (languageChanged && cacheMap != null && newCache != cacheMap) {
        newCache.mergeFrom(cacheMap);
      }
      cacheMap = newCache;
    }
    // The name is set last, but loadCache does not read it, and the LOADED broadcast arrives
    // later, by which time its name check sees the new value.
    currentCacheName = filename;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * tagged with another cache file. SAVED fires any autoplay and broadcasts DOWNLOADED. For a key
   * still pending here, each of the three outcomes also releases the key and one foreground count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.alvirex.belajariqro.extra.PATH");
          // check for autoplay
          boolean autoplay = intent.getBooleanExtra("com.alvirex.belajariqro.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pi = intent.getParcelableExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT");
            if (pi != null) {
              try {
                // A cancelled PendingIntent only means that nothing is played, so the exception is
                // swallowed.
                pi.send();
              } catch (PendingIntent.CanceledException cancelled) {}
            }
          }
          // Only a pending key lowers the count, so a result for a job this instance never tracked
          // cannot end another download's foreground state. For example, two pending downloads
          // give count 2; the first SAVED leaves 1 and keeps the notification, and the second
          // reaches 0, saves if changed and removes the notification.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(key, path);
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            notifyDownloaded(key, path);
          }
        }
      }
      else {
        if ("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          String key = intent.getStringExtra("com.alvirex.belajariqro.extra.KEY");
          if (key != null && key.length() > 0) {
            if (isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
        else {
          if ("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.alvirex.belajariqro.extra.KEY");
            if (key != null && key.length() > 0) {
              if (isPending(key)) {
                if (pendingDownloads != null) {
                  pendingDownloads.remove(key);
                  if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                  }
                }
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                  activeDownloadCount = 0;
                  saveIfChanged();
                  stopForeground(true);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Tracks FileDownloader progress and outcomes; a broadcast is handled when it names the current
   * cache file or a key the active map already holds, and a cancel or error also when it names a
   * key still pending here.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The AUDIO_CACHE_FILENAME extra is the cache name captured when the job was queued, and
     * comparing it with currentCacheName decides whether the result belongs to the active map. The
     * count is clamped at zero on every path, because DOWNLOADING adds a pending key without
     * raising it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrentCache = (filename != null && filename.equals(currentCacheName));
      // A download seen here is added to pending even if it did not start through download(), so
      // its later result releases the foreground count.
      if ("com.alvirex.belajariqro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrentCache || cacheMap.containsKey(key))) {
          String path = intent.getStringExtra("com.alvirex.belajariqro.extra.TO_PATH");
          cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
          addPendingDownload(key);
          notifyDownloading(key, path);
        }
      }
      // Two independent steps follow. The active map is updated when the key belongs to it, and
      // when the tag names another cache the result is also forwarded to the updater, so a key
      // held by both maps is updated in both.
      if ("com.alvirex.belajariqro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentCache || cacheMap.containsKey(key)) {
            String path = intent.getStringExtra("com.alvirex.belajariqro.extra.TO_PATH");
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // check for autoplay after caching completed
            boolean autoplay = intent.getBooleanExtra("com.alvirex.belajariqro.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pi = intent.getParcelableExtra("com.alvirex.belajariqro.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException cancelled) {}
              }
            }
            // Read before the key is removed below, because removal makes isPending false.
            boolean handledLocally = isCurrentCache || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(key, path);
            if (handledLocally) {
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          if (!isCurrentCache) {
            // the download belongs to another cache file; let the updater record it there
            String path = intent.getStringExtra("com.alvirex.belajariqro.extra.TO_PATH");
            // All three values must be non-empty, because the updater has nothing to record
            // without them.
            if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
              Intent serviceIntent =
                      new Intent("com.alvirex.belajariqro.AudioCacheUpdater.action.SET_DOWNLOADED",
                                 null , getApplicationContext(),
                                 AudioCacheUpdater.class);
              if (intent != null) {
                // All original extras, autoplay included, are copied first so the updater's SAVED
                // broadcast can send the autoplay intent, unless it was sent above; the explicit
                // extras put after them override keys with the same names.
                serviceIntent.putExtras(intent.getExtras());
              }
              // With isCurrentCache false, the block above ran exactly when the map holds the key,
              // so any autoplay was already fired there. It is switched off here so that the
              // updater does not fire it a second time.
              if (cacheMap.containsKey(key)) {
                serviceIntent.putExtra("com.alvirex.belajariqro.extra.AUTOPLAY", false);
              }
              serviceIntent.putExtra("com.alvirex.belajariqro.extra.AUDIO_CACHE_FILENAME", filename);
              serviceIntent.putExtra("com.alvirex.belajariqro.extra.KEY", key);
              serviceIntent.putExtra("com.alvirex.belajariqro.extra.PATH", path);
              // Started as a foreground service so that the start is also permitted while the app
              // is in the background on API 26 and later.
              ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
          }
        }
        return;
      }
      // Refreshes the shared notification with the file name and a progress bar. A missing
      // TOTAL_BYTES gives a maximum of 0, which with indeterminate set to false shows no bar.
      if ("com.alvirex.belajariqro.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrentCache || cacheMap.containsKey(key))) {
          long progressBytes = intent.getLongExtra("com.alvirex.belajariqro.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.alvirex.belajariqro.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.alvirex.belajariqro.extra.TO_PATH");
          String filenameStr = "";
          if (path != null) {
            // The name is taken after the last '/', or after the last '\\' if there is no slash,
            // so "dir/file.mp3" shows as "file.mp3". A path with neither separator is shown whole.
            int i = path.lastIndexOf('/');
            if (i < 0) {
              i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
              filenameStr = path.substring(i + 1);
            }
            else {
              filenameStr = path;
            }
          }
          Notification n = getNotificationBuilder()
                  .setContentText(filenameStr)
                  .setProgress((int) totalBytes, (int) progressBytes, false)
                  .build();
          // Uses the id passed to startForeground, so the foreground notification is updated in
          // place instead of a second one being posted.
          notificationManager.notify(R.id.audio_download_notification, n);
        }
        return;
      }
      // The status changes only when the key belongs to the active map. The pending entry and
      // count are released when the key is pending here or the job was tagged with the current
      // cache.
      if ("com.alvirex.belajariqro.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentCache || cacheMap.containsKey(key)) {
            cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
          }
          if (isCurrentCache || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }
      if ("com.alvirex.belajariqro.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentCache || cacheMap.containsKey(key)) {
            cacheMap.setStatus(key, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.alvirex.belajariqro.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              // The downloader's message goes in the FILE extra through notifyError(String), and
              // the key is not included in this broadcast.
              notifyError(errorMessage);
            }
            else {
              notifyError();
            }
          }
          if (isCurrentCache || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }

    /**
     * Uses the AudioCache prefix and carries the same extras as DOWNLOADED, so clients can follow
     * one key from DOWNLOADING to DOWNLOADED.
     */
    void notifyDownloading(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.alvirex.belajariqro.extra.FROM_URI", key);
      intent.putExtra("com.alvirex.belajariqro.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Handles AudioCacheLoader results. A LOADED broadcast either adopts a finished load of the
   * current cache or, with MERGE_AND_DELETE, absorbs another cache file into the active one.
   * Cancel, not-found and error broadcasts only report on the pending plain load, apart from the
   * not-found flag written for merges.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvirex.belajariqro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        boolean changed = false;
        String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete =
                  intent.getBooleanExtra("com.alvirex.belajariqro.extra.MERGE_AND_DELETE", false);
          // A merge is skipped when the loaded file is the current cache, since the steps below
          // would delete the active cache's own file.
          if (mergeAndDelete) {
            // take over the loaded map, merge the current one into it and delete its file
            if (!filename.equals(currentCacheName)) {
              AudioCacheMap loaded = getCache(filename);
              if (loaded != null) {
                changed = true;
                loaded.deleteListener = mapListener;
                loaded.statusListener = itemListener;
                if (loaded != cacheMap) {
                  if (cacheMap != null) {
                    loaded.mergeFrom(cacheMap);
                  }
                }
                cacheMap = loaded;
                // The merged map takes over the current name. If no cache is selected yet,
                // registerCache ignores the empty name and the map is only held in the field.
                registerCache(currentCacheName, cacheMap);
                // The loaded file sits in the app's private files directory. It is deleted without
                // waiting, and the outcome of the delete is ignored.
                final File file = getFileStreamPath(filename);
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public final void onFinished(boolean deleted) {}
                  });
                  task.execute(file.getAbsolutePath());
                }
                // The merged file's name is flagged as not found and removed from the registry, so
                // getCache no longer returns that map.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0) {
                  if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                  }
                }
              }
            }
          }
          else {
            // A plain load that finishes after the user moved to another cache is dropped, and
            // only releases pendingLoadFilename.
            if (filename.equals(currentCacheName)) {
              // Passing languageChanged true merges entries the placeholder map gathered while the
              // load ran, such as new downloads, into the loaded map.
              selectCache(filename, true);
              changed = true;
              if (filename.equals(deferredLoadFilename)) {
                deferredLoadFilename = "";
              }
              pendingLoadFilename = "";
            }
            else {
              if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
              }
            }
          }
          // Stamping the change makes the next saveIfChanged or ONLY_IF_CHANGED save write the
          // merged or reloaded index. LOADED is broadcast only when a map was actually adopted.
          if (changed) {
            lastChangeTime = System.currentTimeMillis();
            notifyLoaded(filename);
          }
        }
      }
      else {
        if ("com.alvirex.belajariqro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          final String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
          // Only the pending load is reported, so a cancel for any other file is ignored.
          if (filename != null && filename.equals(pendingLoadFilename)) {
            notifyCancelled(filename);
            pendingLoadFilename = "";
          }
        }
        else {
          if ("com.alvirex.belajariqro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            final String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
            boolean mergeAndDelete =
                    intent.getBooleanExtra("com.alvirex.belajariqro.extra.MERGE_AND_DELETE", false);
            // A missing file for a merge is only flagged and reports no error, while a missing
            // file for the pending plain load is reported as an error.
            if (mergeAndDelete) {
              markNotFound(AudioCacheService.this, filename);
            }
            else {
              if (filename != null && filename.equals(pendingLoadFilename)) {
                notifyError();
                pendingLoadFilename = "";
              }
            }
          }
          else {
            if ("com.alvirex.belajariqro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
              final String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
              final boolean mergeAndDelete =
                      intent.getBooleanExtra("com.alvirex.belajariqro.extra.MERGE_AND_DELETE", false);
              // Errors during a merge are silent, and only the pending plain load's failure
              // reaches listeners.
              if (!mergeAndDelete && filename != null && filename.equals(pendingLoadFilename)) {
                notifyError();
                pendingLoadFilename = "";
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the pending save name only. Each outcome clears
   * pendingSaveFilename and then starts any deferred load, so a load waiting on this save runs
   * whether the save succeeded, was cancelled or failed. Only SAVED advances lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvirex.belajariqro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFilename)) {
          // Stamping the time the save was requested makes hasChangedSinceSave false until the next
          // status change or load; a change made while the save was in flight stays unsaved.
          lastSaveTime = pendingSaveTime;
          // The result is sent again under the AudioCache prefix, so clients listen to this
          // service's actions rather than the saver's.
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.alvirex.belajariqro.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.alvirex.belajariqro.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          pendingSaveFilename = "";
          if (deferredLoadFilename != null && deferredLoadFilename.length() > 0) {
            // loadCache itself skips a name that is already loading, so this cannot start the same
            // load twice.
            loadCache(deferredLoadFilename);
            deferredLoadFilename = "";
          }
        }
      }
      else {
        if ("com.alvirex.belajariqro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
          if (filename != null && filename.equals(pendingSaveFilename)) {
            notifyCancelled(filename);
            pendingSaveFilename = "";
            if (deferredLoadFilename != null &&
                    deferredLoadFilename.length() > 0) {
              loadCache(deferredLoadFilename);
              deferredLoadFilename = "";
            }
          }
        }
        else {
          if ("com.alvirex.belajariqro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.alvirex.belajariqro.extra.FILENAME");
            if (filename != null && filename.equals(pendingSaveFilename)) {
              notifyError();
              pendingSaveFilename = "";
              if (deferredLoadFilename != null &&
                      deferredLoadFilename.length() > 0) {
                loadCache(deferredLoadFilename);
                deferredLoadFilename = "";
              }
            }
          }
        }
      }
    }
  }
}
