/*
 * Drives AudioCacheService end to end against a local HTTP server that counts requests per path
 * and answers with 40000 bytes of audio, or with a small HTML page for paths ending in .html. Each
 * test records, through the local broadcast manager, the broadcasts of the cache and its helpers,
 * takes a snapshot of the active notifications at each one, and then checks the resulting files,
 * broadcast order, status sequences and cache items. setUp points java.io.tmpdir at the app cache
 * folder so AudioCacheMap's audio folder lands there, and tearDown restores it.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService started from its intents and bound, as Android does, with files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String PREFIX = "com.cyralor.arbainnawawiarabdanterjemah.";
  static final String EXTRA = PREFIX + "extra.";
  /**
   * The test expects this length, 40000, as the maximum of the download notification's progress.
   */
  static final byte[] AUDIO = new byte[40000];

  private ServiceHost host;
  private HttpServer server;
  /**
   * Concurrent because the server handles exchanges off the test thread; the cached-URL test reads
   * a count of 1 for its path.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();
  /**
   * Every recorded broadcast in order of arrival; the helpers below filter it by action.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Snapshots of the active notifications, one batch per recorded broadcast, duplicates included.
   */
  private final List<StatusBarNotification> shown = new ArrayList<>();
  /**
   * The previous java.io.tmpdir as returned by System.setProperty, put back in tearDown so later
   * tests see the old value.
   */
  private String tmpdir;

  @Before
  public void setUp() throws IOException {
    host = new ServiceHost();
    // As on Android, java.io.tmpdir is the app's cache folder.
    tmpdir = System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
    // A nonzero fill means a file of the right length that was never written would fail the byte
    // comparison.
    Arrays.fill(AUDIO, (byte) 7);
    // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 takes the
    // system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(
        "/",
        exchange -> {
          String path = exchange.getRequestURI().getPath();
          requests.merge(path, 1, Integer::sum);
          // HTML paths still get status 200, so only the content type sets them apart, and the
          // test expects the service to reject that as not audio.
          boolean page = path.endsWith(".html");
          byte[] body = page ? "<html><body>Not found</body></html>".getBytes("UTF-8") : AUDIO;
          exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=UTF-8" : "audio/mpeg");
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
    server.start();
    // Registered before any test step runs, so the first broadcast of a test is not missed.
    record();
  }

  @After
  public void tearDown() {
    server.stop(0);
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  /** Records the broadcasts of the cache and its helpers, and the notifications shown at each. */
  private void record() {
    IntentFilter filter = new IntentFilter();
    // An intent matches only if all its categories are in the filter, and the broadcasts add
    // CATEGORY_DEFAULT, so the filter must list it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action :
        new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED",
            "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(PREFIX + "AudioCache.broadcast." + action);
    }
    // Of the helpers' broadcasts only these success actions are recorded; their ERROR and
    // FILE_NOT_FOUND actions and the loader's LOADED are not.
    filter.addAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
    filter.addAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
    filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
    NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
    LocalBroadcastManager.getInstance(host.app)
        .registerReceiver(
            new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Taking a snapshot here lets a notification that a service showed only while
                // running still be found afterwards, as long as it was up when some broadcast
                // arrived.
                shown.addAll(Arrays.asList(notificationManager.getActiveNotifications()));
              }
            },
            filter);
  }

  static Intent cacheIntent(String action) {
    // The action selects the command, and setClass makes the intent explicit for the service.
    return new Intent(PREFIX + "AudioCache.action." + action)
        .setClass(org.robolectric.RuntimeEnvironment.getApplication(), AudioCacheService.class);
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * Binds the way a client does and unwraps the ServiceBinder; the cast is unchecked because
   * onBind returns a plain IBinder.
   */
  private AudioCacheService boundService() {
    @SuppressWarnings("unchecked")
    ServiceBinder<AudioCacheService> binder =
        (ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent());
    return binder.getService();
  }

  /**
   * Takes the action without PREFIX, for example "AudioCache.broadcast.ERROR".
   */
  private List<Intent> broadcasts(String action) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(PREFIX + action)) {
        found.add(intent);
      }
    }
    return found;
  }

  /**
   * Status names broadcast for one URL, in order; for example, a fresh download is expected to
   * give QUEUED, DOWNLOADING, DOWNLOADED.
   */
  private List<String> statuses(String url) {
    List<String> statuses = new ArrayList<>();
    for (Intent intent : broadcasts("AudioCache.broadcast.STATUS_CHANGE")) {
      if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
        statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
      }
    }
    return statuses;
  }

  static byte[] read(String path) throws IOException {
    return Files.readAllBytes(new File(path).toPath());
  }

  private boolean shown(int id, String channel) {
    boolean found = false;
    for (StatusBarNotification notification : shown) {
      // The |= keeps a match once it is found; the result is true if any snapshot held this id on
      // this channel.
      found |= notification.getId() == id && channel.equals(notification.getNotification().getChannelId());
    }
    return found;
  }

  /**
   * The callers read the file right after this returns, so they rely on host.start having finished
   * the download.
   */
  private String download(String url) {
    host.start(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    return host.service(AudioCacheService.class).getItemPath(url);
  }

  @Test
  public void downloadIntentFetchesTheFileIntoTheCache() throws IOException {
    String url = url("hadits_01.mp3");
    String path = download(url);

    assertArrayEquals(AUDIO, read(path));
    assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADING").size());
    Intent downloaded = broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
    assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
    // Checks the order in the full recording, where DOWNLOADING must come before DOWNLOADED.
    assertTrue(broadcasts.indexOf(broadcasts("AudioCache.broadcast.DOWNLOADING").get(0)) < broadcasts.indexOf(downloaded));
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
    assertTrue(host.service(AudioCacheService.class).getItem(url).pinned);
    boolean progressShown = false;
    // Looks for the download notification whose progress maximum equals the 40000 bytes served.
    for (StatusBarNotification notification : shown) {
      progressShown |= notification.getId() == R.id.audio_download_notification
          && notification.getNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length;
    }
    assertTrue(progressShown);
  }

  @Test
  public void downloadOfACachedUrlAnswersAlreadyInCache() {
    String url = url("hadits_02.mp3");
    String path = download(url);
    // A second request for the same URL must not reach the server: the count for the path stays 1
    // and only one DOWNLOADED is sent.
    download(url);

    Intent already = broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
    assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(1, (int) requests.get("/hadits_02.mp3"));
    assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADED").size());
    // Nothing was fetched, so the download's notification is gone again.
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void downloadOfAnHtmlPageIsAnErrorAndKeepsNoFile() {
    // The server answers 200 with text/html here, and the test expects an ERROR broadcast, an
    // ERROR status for the item and no file at its path.
    String url = url("missing.html");
    String path = download(url);

    assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());
    assertEquals(CacheItem.CacheStatus.ERROR, host.service(AudioCacheService.class).getItem(url).status);
    assertFalse(new File(path).exists());
    assertTrue(broadcasts("AudioCache.broadcast.DOWNLOADED").isEmpty());
  }

  @Test
  public void downloadWithoutNetworkStartsNothing() {
    AudioCacheService service = boundService();
    // The system connectivity broadcast with EXTRA_NO_CONNECTIVITY set makes ConnectivityChecker
    // report no network once the main looper delivers it.
    host.app.sendBroadcast(
        new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    // Delivers the queued broadcast before download is called; without this the network would
    // still count as available.
    shadowOf(Looper.getMainLooper()).idle();

    // With no network, download returns false, no service is started and the foreground state is
    // expected to end.
    assertFalse(service.download(url("hadits_01.mp3"), false, false, null));
    assertNull(shadowOf(host.app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteIntentRemovesTheDownloadedFile() {
    String url = url("hadits_03.mp3");
    String path = download(url);
    // Deleting the same URL is expected to remove the file, report both the URL and the path, and
    // return the item to unpinned READY.
    host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));

    assertFalse(new File(path).exists());
    Intent deleted = broadcasts("AudioCache.broadcast.DELETED").get(0);
    assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    CacheItem item = host.service(AudioCacheService.class).getItem(url);
    assertFalse(item.pinned);
    assertEquals(CacheItem.CacheStatus.READY, item.status);
  }

  @Test
  public void boundClientDownloadsTwoUrls() throws IOException {
    AudioCacheService service = boundService();
    String first = url("hadits_01.mp3");
    String second = url("hadits_02.mp3");
    // Both calls return true before anything is fetched; the cache checks come only after
    // host.run().
    assertTrue(service.download(first, false, false, null));
    assertTrue(service.enqueueDownload(second));
    host.run();

    assertTrue(service.isCached(first));
    assertTrue(service.isCached(second));
    // Two different URLs must get two different files, each holding the full audio.
    assertFalse(service.getItemPath(first).equals(service.getItemPath(second)));
    assertArrayEquals(AUDIO, read(service.getItemPath(first)));
    assertArrayEquals(AUDIO, read(service.getItemPath(second)));
  }

  @Test
  public void saveCacheIntentWritesTheCacheFileOnlyWhenChanged() {
    download(url("hadits_01.mp3"));
    download(url("hadits_02.mp3"));
    // The first save writes the app file cache_a and, while it runs, shows the saver's
    // notification on the audio_cache channel.
    host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache_a"));

    File file = host.app.getFileStreamPath("cache_a");
    assertTrue(file.exists());
    assertEquals("cache_a", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(shown(AudioCacheSaver.NOTIFICATION_ID, "audio_cache"));

    // With the file removed and no change since the last save, ONLY_IF_CHANGED must skip the
    // write: the file stays absent and SAVED is not sent again.
    assertTrue(file.delete());
    host.start(
        cacheIntent("SAVE_CACHE")
            .putExtra(EXTRA + "FILENAME", "cache_a")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertFalse(file.exists());
    assertEquals(1, broadcasts("AudioCache.broadcast.SAVED").size());
  }

  @Test
  public void freshServiceSwitchesToASavedCacheAndLoadsIt() {
    String url = url("hadits_01.mp3");
    String path = download(url);
    host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache_a"));

    host = new ServiceHost(); // a new process
    // Old broadcasts are cleared and the receiver is registered again on the new host's app.
    broadcasts.clear();
    record();
    AudioCacheService service = boundService();
    // Switching to the saved cache_a loads it, and the item keeps the same path because its stored
    // file name resolves against the same tmpdir folder.
    service.switchCache("cache_a", false);
    host.run();
    assertEquals(1, broadcasts("AudioCache.broadcast.LOADED").size());
    assertTrue(service.isCached(url));
    assertEquals(path, service.getItemPath(url));

    // Loading cache_a again through the LOAD_CACHE intent sends a second LOADED and leaves the
    // path unchanged.
    host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache_a"));
    assertEquals(2, broadcasts("AudioCache.broadcast.LOADED").size());
    assertEquals(path, service.getItemPath(url));

    // A cache name that was never saved has no app file, and the test expects one AudioCache ERROR
    // broadcast for it.
    service.switchCache("cache_never_saved", false);
    host.run();
    assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());
  }

  @Test
  public void downloadFinishingAfterASwitchIsRecordedInItsOwnCache() throws IOException {
    AudioCacheService service = boundService();
    service.switchCache("cache_a", false);
    host.run();
    String url = url("hadits_01.mp3");
    service.download(url, false, false, null);
    // The download was started under cache_a and finishes after the switch, so cache_b lacks the
    // URL while cache_a's file, read back below, records it as pinned and DOWNLOADED at the
    // downloaded path.
    service.switchCache("cache_b", false);
    host.run();

    String path = broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
    assertArrayEquals(AUDIO, read(path));
    assertFalse(service.containsItem(url));
    assertTrue(shadowOf(service).isForegroundStopped());
    // AudioCacheUpdater reuses the saver's notification id and channel, so this shows that the
    // update of cache_a ran in the foreground.
    assertTrue(shown(AudioCacheSaver.NOTIFICATION_ID, "audio_cache"));
    AudioCacheMap cacheA;
    try (InputStream in = host.app.openFileInput("cache_a")) {
      cacheA = AudioCacheMap.read(in, 8);
    }
    assertEquals(path, cacheA.getItemPath(url));
    assertTrue(cacheA.getItem(url).pinned);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheA.getItem(url).status);
  }

  @Test
  public void cachePastItsCapacityDropsTheLeastRecentlyUsedUnpinnedItem() throws IOException {
    // Capacity 2 with the live service's delete callback, so each trimmed file is announced as the
    // service's DELETED or ERROR broadcast.
    AudioCacheMap cache = new AudioCacheMap(2, boundService().currentCache.deleteCallback);
    File folder = new File(cache.getCacheDirectory());
    folder.mkdirs();
    cache.setItemFilename("first", "first.mp3");
    File first = new File(cache.getItemPath("first"));
    first.createNewFile();
    cache.setItemPinned("pinned", true);
    // In access order, get moves first behind pinned, giving pinned, first. Adding third makes
    // three items, past capacity 2, so trim skips pinned although it is the eldest and drops
    // first, deleting first.mp3.
    cache.getItem("first");
    cache.setItemStatus("third", CacheItem.CacheStatus.QUEUED);
    host.run();

    assertFalse(cache.containsItem("first"));
    assertTrue(cache.containsItem("pinned"));
    assertFalse(first.exists());
    Intent deleted = broadcasts("AudioCache.broadcast.DELETED").get(0);
    assertEquals("first", deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(first.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

    // A file that can't be deleted, a folder that isn't empty, gives the error:
    cache.setItemFilename("third", "third");
    File third = new File(cache.getItemPath("third"));
    new File(third, "part").mkdirs();
    // Adding fourth gives pinned, third, fourth, so trim drops third. Its delete fails on the
    // non-empty folder, so the item is gone but the ERROR message names the path.
    cache.setItemStatus("fourth", CacheItem.CacheStatus.QUEUED);
    host.run();

    assertFalse(cache.containsItem("third"));
    assertEquals(
        "Unable to delete file " + third.getPath(),
        broadcasts("AudioCache.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
  }
}
