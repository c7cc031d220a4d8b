/*
 * Holds a playlist's metadata and ordered tracks. Storage.load builds it from a JSON file in
 * app-private storage, and Expander builds it from parallel string arrays. Storage and Expander
 * each expose a volatile State for callers to poll, IN_PROGRESS while working and then a final
 * value. The public constructor copies the fields of the playlist a Storage holds and shares its
 * track list rather than copying it.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, saved to and loaded from an app's private file by Storage and
 * expanded from the app's string arrays by Expander.
 */
public class Playlist {

    public static class Track {
        public final String fileName;
        public final String title;
        public final String description;
        public final String type;

        public Track(String fileName, String title, String description, String type) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public int sortOrder;
    public String directory;
    public long created;
    public List<Track> tracks = new ArrayList<>();

    /**
     * Private, so playlists come only from Storage, Expander or the copying constructor.
     */
    private Playlist() {
    }

    /**
     * The playlist that storage has loaded.
     */
    public Playlist(Storage storage, Context context) {
        // Needs a Storage built with a playlist or one whose load succeeded; otherwise
        // storage.playlist is null.
        Playlist loaded = storage.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        sortOrder = loaded.sortOrder;
        directory = loaded.directory;
        created = loaded.created;
        // The list is shared, so a track added through either playlist shows in both.
        tracks = loaded.tracks;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private file of the given name.
     */
    public static class Storage {

        public enum State { STARTING, IN_PROGRESS, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.STARTING;
        /**
         * When the playlist was saved.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.IN_PROGRESS;
            try {
                JSONObject json = new JSONObject(AudioCacheMap.readFile(context, fileName));
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                // Name, description and directory may be absent and then stay null. id, sortOrder,
                // created, tracks, timestamp and every track field are required, and a missing one
                // throws JSONException and sets FAILED.
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.sortOrder = json.getInt("sortOrder");
                loaded.directory = json.optString("directory", null);
                loaded.created = json.getLong("created");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("fileName"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // The timestamp is the time save() ran, not the time of this load.
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after every field has parsed, so a failed load
                // keeps the previous one.
                playlist = loaded;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // FINISHED is set only if the state is still IN_PROGRESS, so a CANCELLED set from
            // another thread meanwhile is kept.
            if (state == State.IN_PROGRESS) {
                state = State.FINISHED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.IN_PROGRESS;
            // The timestamp is set before writing, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // put with a null value leaves the key out, so a null name, description or
                // directory is absent from the file, and load's optString fallback reads it back
                // as null.
                AudioCacheMap.writeFile(context, fileName, new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("sortOrder", playlist.sortOrder).put("directory", playlist.directory)
                        .put("created", playlist.created).put("tracks", tracks).put("timestamp", timestamp)
                        .toString());
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Makes a playlist with one track per item of the given arrays.
     */
    public static class Expander {

        public enum State { STARTING, IN_PROGRESS, FINISHED, CANCELLED }

        public volatile State state = State.STARTING;
        /**
         * Set these before build(), which copies their values at that moment.
         */
        public String description;
        public int sortOrder;
        public String directory;
        public long created;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns this so it can chain into build(). A second call appends to the tracks already
         * collected.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.IN_PROGRESS;
            // The four arrays are read at the same index and files sets the count, so the other
            // arrays need at least files.length entries. Cancellation is checked before each
            // track, and the tracks added so far are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.sortOrder = sortOrder;
            playlist.directory = directory;
            playlist.created = created;
            // The list is copied, so a later expand on this Expander does not change a playlist
            // already built.
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }
    }
}
