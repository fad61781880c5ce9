/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action starts with
 * BROADCAST_PREFIX. Loaded and expanded playlists are also passed to AudioService. Every status
 * change goes to the volatile status field and to SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from other components without a service instance.
 * The static currentPlaylist links the actions: load and expand replace it, while expand and save
 * read it. A cancel intent is handled on the main thread in onStartCommand, which sets flags that
 * the worker checks after loading or expanding.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584679401_8bbb0a80b5_PlaylistManager extends IntentService {
  /**
   * Shared by the request actions and, through BROADCAST_PREFIX, by the broadcast actions;
   * getActionPrefix exposes it to other classes.
   */
  private static final String ACTION_PREFIX =
      "com.cyralor.arbainnawawiarabdanterjemah.Audioplayer_1584679401_8bbb0a80b5.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * Static, so it survives the service being destroyed between intents; expand and save depend on
   * an earlier load or setCurrentPlaylist call.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is never reset to false within one service instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields rather than locals so onStartCommand and onDestroy can mark the running load or
   * expansion as cancelled from another thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;

  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1584679401_8bbb0a80b5_PlaylistManager() {
    super("Audioplayer_1584679401_8bbb0a80b5_PlaylistManager");
  }

  /**
   * Builds the request for a load; it sends a maximum age of 0, which turns off the staleness
   * check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(
        ACTION_LOAD, null, context, Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.class);
    intent.putExtra(
        "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME",
        playlistFilename);
    intent.putExtra(
        "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return intent;
  }

  /**
   * Returns null for a stale, missing, unreadable, failed or cancelled file, leaving the reason in
   * status; only a fresh result becomes a Playlist and goes to AudioService.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        long currentTimeMillisecs = System.currentTimeMillis();
        // The time is taken before the load, so time spent reading does not count toward the
        // file's age.
        playlistFile.load(this, playlistFilename);
        if (!playlistFile.isCancelled()
            && playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED) {
          long ageMillisecs = currentTimeMillisecs - playlistFile.timestamp;
          // Example: with a maximum age of 1000, a timestamp of 5000 and a current time of 7000,
          // the age is 2000, which gives STALE and a null result. A timestamp later than now gives
          // a negative age and is also stale, while a maximum age of 0 or less skips this check.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that persistStatus last committed and returns UNKNOWN when none is stored.
   * Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(
            "com.cyralor.arbainnawawiarabdanterjemah.Audioplayer_1584679401_8bbb0a80b5.PlaylistManager",
            Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      result =
          PlaylistStatus.valueOf(
              sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. On
   * success the method returns early, so the error broadcast at the end runs only on bad input or
   * an IOException.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(playlistFilename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Every status change goes through this method, so the field and the stored preference stay in
   * step.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    persistStatus("STATUS", playlistStatus);
  }

  private void broadcastPlaylistSaved(String playlistFilename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME",
        playlistFilename);
    broadcastManager.sendBroadcast(intent);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences =
        getSharedPreferences(
            "com.cyralor.arbainnawawiarabdanterjemah.Audioplayer_1584679401_8bbb0a80b5.PlaylistManager",
            Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Each error broadcast carries the current status name, so status must be set before calling
   * this. The filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String playlistFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.STATUS",
        status.name());
    if (playlistFilename != null) {
      intent.putExtra(
          "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME",
          playlistFilename);
    }
    if (playlistId != null) {
      intent.putExtra(
          "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving below also treats it as saving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any intent is handled, because every broadcast method uses broadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running, the file object belongs to the save, so a pending or running load
    // is marked cancelled only when the status is not SAVING.
    if (status != PlaylistStatus.SAVING
        && playlistFile != null
        && (playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING
            || playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
      playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
            || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Resources resources;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String playlistFilename =
            intent.getStringExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME");
        // The default applies only when the extra is absent; createLoadIntent always sets it to 0.
        long maxAgeMillisecs =
            intent.getLongExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if (playlistFilename == null || "".equals(playlistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
        // Cancellation is checked after the load returns. A cancelled load reports
        // CANCELLED_LOADING even if a playlist was built, and it does not replace currentPlaylist.
        if (cancelled
            || (playlistFile != null && playlistFile.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        if (playlist != null) {
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          playlistLoadedIntent.putExtra(
              "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME",
              playlistFilename);
          playlistLoadedIntent.putExtra(
              "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id);
          broadcastManager.sendBroadcast(playlistLoadedIntent);
        } else {
          // A null playlist without cancellation means stale, not found or an error. The status
          // that loadPlaylist set is sent so receivers can tell these cases apart.
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistNotLoadedIntent.putExtra(
              "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.STATUS",
              status.name());
          playlistNotLoadedIntent.putExtra(
              "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME",
              playlistFilename);
          broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever the last load, expansion or setCurrentPlaylist left here.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        int filesResId =
            intent.getIntExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILES_RES_ID",
                0);
        int titlesResId =
            intent.getIntExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.TITLES_RES_ID",
                0);
        int descriptionsResId =
            intent.getIntExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0);
        int trackTypesResId =
            intent.getIntExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                0);
        String playlistFilename =
            intent.getStringExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME");
        // An empty filename always turns saving off. A null filename does not, and the save then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding =
            "".equals(playlistFilename)
                ? false
                : intent.getBooleanExtra(
                    "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null && (resources = getResources()) != null) {
          playlistExpander =
              new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (playlistExpander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The playback position and modes are copied over so the expanded playlist resumes
            // where the current one stood.
            playlistExpander.currentTrack = playlist.currentTrack;
            playlistExpander.currentPosition = playlist.currentPosition;
            playlistExpander.repeat = playlist.repeat;
            playlistExpander.shuffle = playlist.shuffle;
            expandedPlaylist =
                playlistExpander.withTracks(files, titles, descriptions, trackTypes).expand();
          }
        }
        // This catches a cancel that arrived during expand(); the expanded result is then dropped
        // and currentPlaylist is left as it was.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only after AudioService has been told, and before the
          // broadcast, so receivers that read getCurrentPlaylist see the expanded playlist.
          currentPlaylist = expandedPlaylist;
          playlistExpandedIntent.putExtra(
              "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.PLAYLIST_ID",
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
        // The save runs on the same worker pass, using the expanded playlist instead of re-reading
        // currentPlaylist.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, playlistFilename);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Set before the filename check, so readers see SAVING until savePlaylist reports SAVED or
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String playlistFilename =
            intent.getStringExtra(
                "com.cyralor.arbainnawawiarabdanterjemah.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, playlistFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf ends the service once the queue is done, and onDestroy then repeats the cancel
        // checks.
        stopSelf();
      }
    }
    // The cancel intent is still passed to the superclass, which queues it for onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
