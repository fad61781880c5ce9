/*
 * Holds a playlist in memory and converts it to and from JSON in an app file. A Playlist is built
 * either from a PlaylistFile after load() has read its file, or by a PlaylistExpander that zips
 * four parallel arrays into tracks. PlaylistFile.save() writes the owning playlist's fields
 * together with the save time under "timestamp", the key load() requires. Both helpers keep a
 * volatile state that can be set to CANCELLED, which stops their work between chunks or tracks.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The audio player's playlist: its tracks, the track and position it plays, and whether it repeats and shuffles. */
public class Playlist {
  static final class Track {
    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  String id;
  String title;
  int currentTrack;
  long currentPosition;
  boolean repeat;
  boolean shuffle;
  final List<Track> tracks = new ArrayList<>();

  private Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /** The playlist that a loaded file holds. */
  Playlist(PlaylistFile playlistFile, Context context) {
    // This reads the file's private json, which only load() or save() sets. The opt* calls give
    // "", 0 or false for missing keys instead of throwing.
    JSONObject json = playlistFile.json;
    id = json.optString("id");
    title = json.optString("title");
    currentTrack = json.optInt("currentTrack");
    currentPosition = json.optLong("currentPosition");
    repeat = json.optBoolean("repeat");
    shuffle = json.optBoolean("shuffle");
    JSONArray trackArray = json.optJSONArray("tracks");
    // A missing or non-array "tracks" leaves the playlist without tracks.
    for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
      JSONObject track = trackArray.optJSONObject(i);
      tracks.add(
          new Track(
              track.optString("file"),
              track.optString("title"),
              track.optString("description"),
              track.optString("type")));
    }
  }

  /** A playlist's app file: load() reads one, save() writes one with the time it was saved. */
  static class PlaylistFile {
    enum LoadState {
      PENDING,
      RUNNING,
      FINISHED,
      FAILED,
      CANCELLED
    }

    /**
     * The field is volatile, so a state written on another thread is seen by the read loop in
     * load().
     */
    volatile LoadState state = LoadState.PENDING;
    long timestamp;
    private JSONObject json;
    /**
     * This is the playlist that save() writes; the no-argument constructor leaves it null, for
     * files that are only loaded.
     */
    private final Playlist playlist;

    PlaylistFile() {
      this(null);
    }

    PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /** Reads the app file; FileNotFoundException when there is none, IOException when it can't be read. */
    void load(Context context, String filename) throws IOException {
      // Only PENDING moves to RUNNING, so a file already cancelled stays CANCELLED; a repeated
      // load() skips this step from FINISHED or FAILED.
      if (state == LoadState.PENDING) {
        state = LoadState.RUNNING;
      }
      boolean loaded = false;
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Cancellation is checked before each read, so a cancel stops reading within one 8192-byte
        // chunk; the bytes read so far are still parsed below.
        for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, count);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without a numeric timestamp throws JSONException here, which is then rethrown as
        // IOException.
        timestamp = json.getLong("timestamp");
        loaded = true;
      } catch (JSONException e) {
        throw new IOException("Unreadable playlist file " + filename, e);
      } finally {
        // A cancel keeps CANCELLED. Otherwise the state is FINISHED only when parsing and the
        // timestamp succeeded, and FAILED on any exception, including FileNotFoundException from
        // openFileInput.
        if (!isCancelled()) {
          state = loaded ? LoadState.FINISHED : LoadState.FAILED;
        }
      }
    }

    void save(Context context, String filename) throws IOException {
      // The timestamp is set before the JSON is built, so a save that fails still changes it.
      timestamp = System.currentTimeMillis();
      JSONArray trackArray = new JSONArray();
      try {
        for (Track track : playlist.tracks) {
          trackArray.put(
              new JSONObject()
                  .put("file", track.file)
                  .put("title", track.title)
                  .put("description", track.description)
                  .put("type", track.type));
        }
        // The keys match those the Playlist(PlaylistFile, Context) constructor reads, plus
        // "timestamp" for load(). json is replaced only after every track has been built.
        json =
            new JSONObject()
                .put("timestamp", timestamp)
                .put("id", playlist.id)
                .put("title", playlist.title)
                .put("currentTrack", playlist.currentTrack)
                .put("currentPosition", playlist.currentPosition)
                .put("repeat", playlist.repeat)
                .put("shuffle", playlist.shuffle)
                .put("tracks", trackArray);
      } catch (JSONException e) {
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any existing file of that name.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(json.toString().getBytes("UTF-8"));
      }
    }
  }

  /** Builds a playlist from the player's track arrays, one track per file. */
  static class PlaylistExpander {
    enum ExpandState {
      PENDING,
      RUNNING,
      FINISHED,
      FAILED,
      CANCELLED
    }

    /**
     * The field is volatile, so a cancel() from another thread is seen by the checks inside
     * expand().
     */
    volatile ExpandState state = ExpandState.PENDING;
    int currentTrack;
    long currentPosition;
    boolean repeat;
    boolean shuffle;
    private final String id;
    private final String title;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;

    PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    PlaylistExpander withTracks(
        String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /**
     * The playlist with one track per file, with the title, description and type at the file's index;
     * null when cancelled, or when the arrays' lengths differ.
     */
    Playlist expand() {
      // A cancel before the call wins. Otherwise RUNNING overwrites PENDING, or the end state of
      // an earlier run.
      if (isCancelled()) {
        return null;
      }
      state = ExpandState.RUNNING;
      int count = files.length;
      // withTracks() must have set all four arrays, and their lengths must agree. For example, 3
      // files with 2 titles set FAILED and build nothing.
      if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
        state = ExpandState.FAILED;
        return null;
      }
      Playlist playlist = new Playlist(id, title);
      // This copies whatever the expander's package fields hold at this moment.
      playlist.currentTrack = currentTrack;
      playlist.currentPosition = currentPosition;
      playlist.repeat = repeat;
      playlist.shuffle = shuffle;
      // Cancellation is checked before each track, and a cancel during the loop discards the
      // partial playlist below.
      for (int i = 0; i < count && !isCancelled(); i++) {
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      if (isCancelled()) {
        return null;
      }
      state = ExpandState.FINISHED;
      return playlist;
    }

    void cancel() {
      state = ExpandState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }
  }
}
