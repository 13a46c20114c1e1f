/*
 * Runs downloads through the audio cache against a JDK HttpServer on a loopback port, then checks
 * files, item statuses, broadcasts and the foreground notification. The server is started before
 * each test and stopped after it. url builds keys from the server's host and port, and download
 * wraps a key in a DOWNLOAD action. The tests cover two good downloads saved into a fresh cache
 * index, and a 404 and an HTML page that both end in ERROR with no files left. They also cover a
 * key already on disk, requests refused for lack of a key or storage, and downloads that finish
 * after another cache is selected.
 */
package com.alvirex.belajariqro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDownloaderTest extends HostTestCase {

  private HttpServer server;
  /**
   * Both bodies are 40000 bytes, filled with 'a' and 'b' in serve, so a file that received the
   * other body fails assertArrayEquals.
   */
  private final byte[] audioA = new byte[40000];
  private final byte[] audioB = new byte[40000];

  @Before
  public void serve() throws Exception {
    Arrays.fill(audioA, (byte) 'a');
    Arrays.fill(audioB, (byte) 'b');
    // Port 0 lets the system pick a free port, so keys change from run to run; the backlog of 0
    // asks for the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = "not here".getBytes();
      int code = 404;
      // Every path, the 404 included, is sent as audio/mpeg; only /page.mp3 overrides this, giving
      // a 200 whose content type is HTML.
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      if (path.equals("/a.mp3") || path.equals("/b.mp3")) {
        body = path.equals("/a.mp3") ? audioA : audioB;
        code = 200;
      }
      else if (path.equals("/page.mp3")) {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        body = "<html>an error page</html>".getBytes();
        code = 200;
      }
      // The full length is declared up front, and the first progress notification is expected to
      // show it as its maximum, 40000 for /a.mp3.
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void stopServing() {
    // A delay of 0 closes the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  private String url(String path) {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
  }

  private Intent download(String path) {
    return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
  }

  @Test
  public void twoDownloadsEndOnDiskAndTheIndexIsSaved() throws Exception {
    // A cache whose file does not exist yet; the end of the test expects the index to have been
    // written to the app file of that name.
    selectNewCache("downloads");
    final List<Notification> progress = new ArrayList<>();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);
    IntentFilter filter = new IntentFilter("com.alvirex.belajariqro.FileDownloader.broadcast.PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each PROGRESS broadcast records whatever notification is shown under the download
        // notification id at that moment.
        progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    }, filter);
    // The test later counts broadcasts with the autoplay action, and expects exactly one, from the
    // download that asked for autoplay.
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
            PendingIntent.FLAG_IMMUTABLE);

    start(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
    start(download("/b.mp3"));
    // Waits for the cache's SAVED broadcast; the checks below expect both files to be complete by
    // then.
    runUntil(received("SAVED"));

    assertArrayEquals(audioA, Files.readAllBytes(new File(service.getItemPath(url("/a.mp3"))).toPath()));
    assertArrayEquals(audioB, Files.readAllBytes(new File(service.getItemPath(url("/b.mp3"))).toPath()));
    for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
      assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url(path)).getStatus());
      assertTrue(service.hasFile(url(path)));
    }
    // One DOWNLOADING and one DOWNLOADED broadcast are expected per key.
    assertEquals(2, count("DOWNLOADING"));
    assertEquals(2, count("DOWNLOADED"));
    assertFalse(progress.isEmpty());
    assertEquals(audioA.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> "autoplay".equals(intent.getAction())).count());
    // The service is expected to have left the foreground once both downloads ended.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(app.getFileStreamPath("downloads").exists());
  }

  @Test
  public void aMissingFileAndAnHtmlPageEndInErrorWithNoFile() throws Exception {
    selectNewCache("failures");
    start(download("/missing.mp3"));
    start(download("/page.mp3"));
    // Waits on a count, since received would already hold after the first ERROR.
    runUntil(() -> count("ERROR") == 2);
    for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
      assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(path)).getStatus());
    }
    // neither the file nor its temporary one is left
    assertEquals(0, new File(service.getCurrentCacheDirectory()).list().length);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aKeyOnDiskIsAlreadyInCacheAndNoDownloadIsQueuedWithoutAKeyOrStorage()
          throws Exception {
    // cachedFile creates an empty file for the key, and the service is expected to treat that as
    // already cached.
    File file = cachedFile(url("/a.mp3"));

    start(download("/a.mp3"));
    // Delivers the ALREADY_IN_CACHE broadcast, which the local broadcast manager posts to the main
    // looper rather than sending at once.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    // An empty key is refused; after that, storage marked removed makes a valid key be refused
    // too.
    assertFalse(service.download("", false, false, null));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertFalse(service.download(url("/b.mp3"), false, false, null));
    // Neither refused request may start a service or post a foreground notification.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void aDownloadForAnotherCacheIsWrittenIntoThatCachesFile() throws Exception {
    selectNewCache("first");
    start(download("/a.mp3"));
    start(download("/missing.mp3"));
    // The second cache is selected while both downloads for the first are still queued or running.
    selectNewCache("second");
    // the failed download of the first cache is no longer pending either
    runUntil(() -> broadcast("DOWNLOADED") != null && shadowOf(service).isForegroundStopped());
    assertFalse(service.isPending(url("/missing.mp3")));

    // The updater's SAVED action lacks the AudioCache prefix, so broadcasts is searched directly;
    // broadcast and count only know prefixed actions.
    assertTrue(broadcasts.stream().anyMatch(intent ->
            "com.alvirex.belajariqro.AudioCacheUpdater.broadcast.SAVED".equals(intent.getAction())));
    // Loads the first cache's index from its app file into a fresh map of the default size, to see
    // what was recorded there.
    AudioCacheMap first = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (InputStream in = app.openFileInput("first")) {
      first.read(in);
    }
    assertTrue(first.isCached(url("/a.mp3")));
    assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("/a.mp3")).getStatus());
    assertArrayEquals(audioA, Files.readAllBytes(new File(first.getPath(url("/a.mp3"))).toPath()));
    // The now-current second cache is expected to have no entry for the key.
    assertFalse(service.isItemRegistered(url("/a.mp3")));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
