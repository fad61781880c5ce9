/*
 * Drives the playlist manager service only through the intents it is started with: LOAD, EXPAND,
 * SAVE and CANCEL. ServiceHost creates the service, delivers each intent and runs the main and
 * worker loopers until nothing is pending. The tests then check the local broadcasts the manager
 * answers with, the status it records and the current playlist it leaves. A receiver registered
 * before each test records every broadcast in order, so each check reads the newest one. Playlists
 * are built with PlaylistExpander, written to and read back from the app's private files through
 * PlaylistFile, and compared field by field and track by track.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager started from its intents, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extras are keyed by this fixed prefix plus a name. Broadcast actions are the manager's action
   * prefix plus "broadcast." plus a name, and they must match what the manager sends or the
   * receiver hears nothing.
   */
  private static final String EXTRA = "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.";
  private static final String BROADCAST =
      Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getActionPrefix() + "broadcast.";

  /**
   * A new host per test: its constructor clears the static current playlist, AudioService.playlist
   * and the LocalBroadcastManager instance, so no test sees an earlier test's state.
   */
  private final ServiceHost host = new ServiceHost();
  private final Context app = host.app;
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void record() {
    // An intent filter matches only when it holds every category the intent carries, so listing
    // DEFAULT also lets broadcasts that carry DEFAULT through.
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String broadcast :
        new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(BROADCAST + broadcast);
    }
    // Asynchronous local broadcasts are dispatched from the main looper, and ServiceHost.run idles
    // that looper, so they are recorded before host.start returns.
    LocalBroadcastManager.getInstance(app)
        .registerReceiver(
            new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
              }
            },
            filter);
  }

  private Intent managerIntent(String action) {
    // setClass makes the intent explicit, and ServiceHost.run reads that component to find which
    // service to create and start.
    return new Intent(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getActionPrefix() + "action." + action)
        .setClass(app, Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.class);
  }

  /** EXPAND with the player's four track arrays. */
  private Intent expandIntent() {
    // The four arrays go in as resource ids, not contents; the expand test later reads the same
    // arrays to check the tracks built from them.
    return managerIntent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
  }

  /** The last broadcast, which must be this one. */
  private Intent lastBroadcast(String broadcast) {
    // Fails with an index error if nothing was broadcast, and with an assertion if the newest
    // broadcast is of another kind.
    Intent last = broadcasts.get(broadcasts.size() - 1);
    assertEquals(BROADCAST + broadcast, last.getAction());
    return last;
  }

  private PlaylistStatus status() {
    return Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.readStatus(host.app);
  }

  /**
   * Sets track 1, position 1500, and repeat and shuffle on, so a save, load or expansion that
   * drops any of these fields shows up as a mismatch.
   */
  private static Playlist playlist(String id) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Arbain Nawawi");
    expander.currentTrack = 1;
    expander.currentPosition = 1500;
    expander.repeat = true;
    expander.shuffle = true;
    return expander
        .withTracks(
            new String[] {"hadits_01.mp3", "hadits_02.mp3"},
            new String[] {"Hadits 1", "Hadits 2"},
            new String[] {"Niat", "Islam"},
            new String[] {"audio", "audio"})
        .expand();
  }

  /**
   * Reads a playlist file back without going through the manager, so a save can be checked against
   * the file itself.
   */
  private Playlist load(String filename) throws IOException {
    Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
    playlistFile.load(app, filename);
    return new Playlist(playlistFile, app);
  }

  /**
   * Compares by value, with tracks matched by position, because a playlist read back from a file
   * is a different object.
   */
  private static void assertSamePlaylist(Playlist expected, Playlist actual) {
    assertEquals(expected.id, actual.id);
    assertEquals(expected.title, actual.title);
    assertEquals(expected.currentTrack, actual.currentTrack);
    assertEquals(expected.currentPosition, actual.currentPosition);
    assertEquals(expected.repeat, actual.repeat);
    assertEquals(expected.shuffle, actual.shuffle);
    assertEquals(expected.tracks.size(), actual.tracks.size());
    for (int i = 0; i < expected.tracks.size(); i++) {
      assertEquals(expected.tracks.get(i).file, actual.tracks.get(i).file);
      assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
      assertEquals(expected.tracks.get(i).description, actual.tracks.get(i).description);
      assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
    }
  }

  @Test
  public void loadIntentLoadsASavedPlaylist() throws IOException {
    Playlist saved = playlist("arbain");
    new Playlist.PlaylistFile(saved).save(app, "playlist.json");

    // createLoadIntent builds the LOAD intent for the file name, and host.start runs it to the
    // end, broadcasts included.
    host.start(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "playlist.json"));

    assertEquals("arbain", lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    Playlist current = Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getCurrentPlaylist();
    assertSamePlaylist(saved, current);
    // The manager hands the same playlist object to AudioService, not a copy.
    assertSame(current, AudioService.playlist);
  }

  @Test
  public void loadIntentLoadsNoStaleMissingUnreadableOrUnnamedFile() throws Exception {
    new Playlist.PlaylistFile(playlist("arbain")).save(app, "old.json");
    // Waiting 5 ms makes the file older than the 1 ms limit given below, so the load must be
    // reported as STALE.
    Thread.sleep(5);
    host.start(
        Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "old.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    host.start(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "none.json"));
    assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // A truncated JSON object: the file exists but can't be parsed, so the status is ERROR_LOADING
    // rather than NOT_FOUND.
    try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("{\"id\": \"arbain\", \"tracks\": [".getBytes("UTF-8"));
    }
    host.start(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "bad.json"));
    assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // An empty file name is answered on the ERROR broadcast, not PLAYLIST_NOT_LOADED, though the
    // status is still ERROR_LOADING.
    host.start(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, ""));
    assertEquals("ERROR_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    // None of the four failed loads sets a current playlist.
    assertNull(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandIntentGivesTheCurrentPlaylistThePlayersTracks() throws IOException {
    Intent expand =
        expandIntent()
            .putExtra(EXTRA + "FILENAME", "expanded.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    // There is no current playlist yet, so this first start has nothing to expand.
    host.start(expand);
    assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

    Playlist playlist = playlist("arbain");
    Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.setCurrentPlaylist(playlist);
    // The same intent again, now with a current playlist: it broadcasts PLAYLIST_EXPANDED, then
    // PLAYLIST_SAVED because SAVE_AFTER_EXPANDING is set.
    host.start(expand);

    // The save broadcast follows the expansion broadcast, which puts the expansion broadcast
    // second to last.
    assertEquals("arbain", broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
    lastBroadcast("PLAYLIST_SAVED");
    Playlist expanded = Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getCurrentPlaylist();
    Resources resources = app.getResources();
    String[] files = resources.getStringArray(R.array.audioplayer_files);
    assertEquals(files.length, expanded.tracks.size());
    for (int i = 0; i < files.length; i++) {
      assertEquals(files[i], expanded.tracks.get(i).file);
      assertEquals(resources.getStringArray(R.array.audioplayer_titles)[i], expanded.tracks.get(i).title);
      assertEquals(resources.getStringArray(R.array.audioplayer_descriptions)[i], expanded.tracks.get(i).description);
      assertEquals(resources.getStringArray(R.array.audioplayer_track_types)[i], expanded.tracks.get(i).type);
    }
    // Expansion swaps in the arrays' tracks but keeps track 1, position 1500, repeat and shuffle
    // from the playlist it expanded.
    assertEquals(playlist.currentTrack, expanded.currentTrack);
    assertEquals(playlist.currentPosition, expanded.currentPosition);
    assertTrue(expanded.repeat && expanded.shuffle);
    assertSame(expanded, AudioService.playlist);
    // The file written after expanding holds the expanded tracks, not the original two.
    assertSamePlaylist(expanded, load("expanded.json"));
  }

  @Test
  public void expanderWithArraysOfUnequalLengthGivesNoPlaylist() {
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander("arbain", "Arbain Nawawi")
            .withTracks(
                new String[] {"hadits_01.mp3", "hadits_02.mp3"},
                new String[] {"Hadits 1"},
                new String[] {"Niat", "Islam"},
                new String[] {"audio", "audio"});
    // Two files but only one title: the expander returns null and records FAILED instead of
    // building a playlist from arrays of unequal length.
    assertNull(expander.expand());
    assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
  }

  @Test
  public void saveIntentWritesTheCurrentPlaylist() throws IOException {
    Playlist playlist = playlist("arbain");
    Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.setCurrentPlaylist(playlist);
    host.start(managerIntent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

    assertEquals("saved.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    // A successful save records the status SAVED.
    assertEquals(PlaylistStatus.SAVED, status());
    assertSamePlaylist(playlist, load("saved.json"));

    // A SAVE with no FILENAME extra is answered with ERROR_SAVING on the ERROR broadcast.
    host.start(managerIntent("SAVE"));
    assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  /** Starts the intent, then CANCEL, while the manager's worker holds them both. */
  private void startAndCancel(Intent intent) {
    // service() creates the manager if it isn't running, so its worker looper exists and can be
    // paused before either intent reaches it.
    Looper worker = ReflectionHelpers.getField(
        host.service(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.class), "mServiceLooper");
    shadowOf(worker).pause();
    app.startService(intent);
    app.startService(managerIntent("CANCEL"));
    // run delivers both intents through startCommand before it idles the worker loopers, so the
    // cancel is already in place when the worker gets to the first intent.
    host.run();
  }

  @Test
  public void cancelEndsALoadOrAnExpansionUnderWay() throws IOException {
    new Playlist.PlaylistFile(playlist("arbain")).save(app, "playlist.json");
    startAndCancel(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "playlist.json"));
    assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    // A cancelled load leaves no current playlist.
    assertNull(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getCurrentPlaylist());

    Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.setCurrentPlaylist(playlist("arbain"));
    startAndCancel(expandIntent());
    assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    // A cancelled expansion leaves the current playlist with its own two tracks, not the tracks
    // from the arrays.
    assertEquals(2, Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.getCurrentPlaylist().tracks.size());
  }

  @Test
  public void statusQueriesAnswerFromTheStatusTheManagerKept() throws Exception {
    new Playlist.PlaylistFile(playlist("arbain")).save(app, "playlist.json");
    byte[] saved = Files.readAllBytes(app.getFileStreamPath("playlist.json").toPath());
    // A pipe as the playlist file holds the load until the test writes the playlist into it.
    File pipe = app.getFileStreamPath("pipe.json");
    // Opening a FIFO for writing blocks until a reader opens it. The writer thread therefore
    // queries the status only after the manager has begun reading, and the load cannot finish
    // until the writer writes and closes the pipe.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    // The writer thread fills this array, and join below makes its writes visible to the test
    // thread.
    boolean[] whileLoading = new boolean[3];
    Thread writer =
        new Thread(
            () -> {
              try (OutputStream out = new FileOutputStream(pipe)) {
                whileLoading[0] = Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.isLoading(host.app);
                whileLoading[1] = Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.isSaving(host.app);
                whileLoading[2] = Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.isExpanding(host.app);
                out.write(saved);
              } catch (IOException e) {
                throw new AssertionError(e);
              }
            });
    // A daemon thread, so a writer blocked on a pipe that is never opened does not keep the JVM
    // alive.
    writer.setDaemon(true);
    writer.start();
    host.start(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.createLoadIntent(app, "pipe.json"));
    writer.join();

    // While the file is being read, only the loading query answers true.
    assertArrayEquals(new boolean[] {true, false, false}, whileLoading);
    // After the load the status is FRESH, and loading is no longer reported.
    assertEquals(PlaylistStatus.FRESH, status());
    assertFalse(Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.isLoading(host.app));
  }
}
