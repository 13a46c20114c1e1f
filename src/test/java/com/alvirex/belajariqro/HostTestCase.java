/*
 * Gives each test a fresh AudioCacheService. createService marks storage as mounted, creates the
 * service and registers a receiver that appends every matching local broadcast to broadcasts.
 * Tests drive the service with start on intents built by action, then call runUntil with a
 * condition, often from received. Each round of runUntil runs newly started services and idles the
 * main looper. count and broadcast read the recorded list. Services other than the cache are
 * destroyed after each test.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host: creates AudioCacheService, runs each service that the code starts as Android
 * would, and records the broadcasts that the cache sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

  /**
   * Prefix of the broadcast actions; count and broadcast put it in front of the short name they
   * are given.
   */
  static final String BROADCAST = "com.alvirex.belajariqro.AudioCache.broadcast.";
  /**
   * Prefix of extra keys, used as EXTRA + "FROM_URI" and the like.
   */
  static final String EXTRA = "com.alvirex.belajariqro.extra.";

  Application app;
  ServiceController<AudioCacheService> controller;
  AudioCacheService service;
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Controllers of the other services that runStartedServices created, kept so that
   * destroyStartedServices can end them.
   */
  private final List<ServiceController<? extends Service>> started = new ArrayList<>();
  /**
   * Pre-incremented on every start, so start ids run 1, 2, 3 across all services in a test.
   */
  private int startId;

  @Before
  public void createService() {
    // Set before the service is created, since some tests switch it to removed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR",
            "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
      filter.addAction(BROADCAST + action);
    }
    filter.addAction("com.alvirex.belajariqro.AudioCacheUpdater.broadcast.SAVED");
    // An intent with categories only matches a filter that holds each of them, so DEFAULT is added
    // here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void destroyStartedServices() {
    for (ServiceController<? extends Service> serviceController : started) {
      serviceController.destroy();
    }
  }

  // what a bound client gets
  @SuppressWarnings("unchecked")
  AudioCacheProvider bind() {
    // onBind's result is cast without a check to a ServiceBinder, whose getService returns the
    // provider.
    return ((ServiceBinder<AudioCacheProvider>) service.onBind(new Intent(app, AudioCacheService.class)))
            .getService();
  }

  Intent action(String name) {
    return new Intent("com.alvirex.belajariqro.AudioCache.action." + name);
  }

  void start(Intent intent) {
    // Flags are always 0; only the start id changes between calls.
    service.onStartCommand(intent, 0, ++startId);
  }

  // runs the services started so far, the way the host does
  void runStartedServices() throws Exception {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> type =
              Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (type == AudioCacheService.class) {
        start(intent);
      }
      else {
        started.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
      }
    }
  }

  // runs started services and the main looper, as time passes, until done holds
  void runUntil(BooleanSupplier done) throws Exception {
    // At most 1000 rounds of about 10 ms each, so roughly ten seconds pass before the assertion
    // below fails.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      runStartedServices();
      // A real sleep gives work on other threads time to run between rounds.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
    // The Robolectric clock moves forward 10 ms once the condition holds.
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
  }

  // an item whose file is cached on disk
  File cachedFile(String key) throws Exception {
    // The filename is the text after the last slash, for example a.mp3 for a key ending in /a.mp3;
    // a key with no slash keeps its whole text, since lastIndexOf returns -1.
    service.cacheMap.setFilename(key, key.substring(key.lastIndexOf('/') + 1));
    service.setItemPinned(key, true);
    File file = new File(service.getItemPath(key));
    // Parent folders are created first so that createNewFile only fails if the file already
    // exists.
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    return file;
  }

  // selects a cache whose file is not there yet: its load ends in ERROR
  void selectNewCache(String filename) throws Exception {
    service.selectCache(filename, false);
    runUntil(received("ERROR"));
    // Drops that ERROR, so that received and count see only the test's own broadcasts.
    broadcasts.clear();
  }

  int count(String action) {
    int count = 0;
    for (Intent intent : broadcasts) {
      if ((BROADCAST + action).equals(intent.getAction())) {
        count++;
      }
    }
    return count;
  }

  // the last broadcast of that AudioCache action, or null
  Intent broadcast(String action) {
    // Searches from the end so that the newest matching broadcast is returned.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  BooleanSupplier received(String action) {
    // The condition is checked again on every call, so runUntil can poll it.
    return () -> broadcast(action) != null;
  }
}
