/*
 * Holds a playlist in memory and moves it to and from two places. PlaylistFile turns it into one
 * UTF-8 JSON object, with a "timestamp" key at the top level, in a private app file, and parses it
 * back. PlaylistExpander collects metadata fields and parallel track arrays, then copies them into
 * a fresh Playlist. Both nested workers keep a volatile state that goes from PENDING to RUNNING
 * and then to DONE or FAILED. A successful open, write or build sets DONE only when no CANCELLED
 * arrived from another thread while it ran. Callers run open or write on a worker thread, then
 * take the result from readPlaylist.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its metadata and tracks. PlaylistFile saves and reads one in the app's
 * files; PlaylistExpander builds one from the player's track arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String path;
    public String website;
    public String category;
    public String genre;
    public String comment;
    /**
     * The list object never changes. fromJson and PlaylistExpander.build fill it in place with add
     * and addAll.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only id and title are set here. Every other metadata field starts as null, and tracks starts
     * empty.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A saved playlist: a JSON object holding the save time, the metadata and the tracks. The
     * managers set state to CANCELLED from the main thread while the worker reads or writes.
     */
    static class PlaylistFile {
        /**
         * PlaylistExpander reuses this enum for its own state.
         */
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * It is volatile so that a CANCELLED written on the main thread is seen by the worker's
         * later reads of state, and the worker's writes are seen by the main thread.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch. open reads it from the file, and write takes it from
         * System.currentTimeMillis.
         */
        long timestamp;
        /**
         * The constructor fills it for writing, or open fills it after a successful parse. With
         * the no-argument constructor it stays null until then.
         */
        private Playlist playlist;

        /**
         * For reading: open fills playlist and timestamp.
         */
        PlaylistFile() {
        }

        /**
         * For writing: write serialises this playlist.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
        void open(Context context, String filename) throws IOException {
            // A file cancelled before it starts is not read at all. The state stays CANCELLED, and
            // playlist and timestamp keep their old values.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // openFileInput reads from the app's private files directory. try-with-resources
            // closes the stream on every path, including both rethrows below.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in chunks of at most 4096 bytes until read returns -1, so a file of any
                // length ends up whole in bytes. A 10000-byte file takes at least three reads,
                // such as 4096, 4096 and 1808.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws JSONException when "timestamp" is missing or not numeric, so such
                // a file fails as unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that came while reading stays.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** The playlist that open read. */
        Playlist readPlaylist(Context context) {
            // Returns the playlist this object holds: the one open parsed, the one given to the
            // constructor, or null when neither happened.
            return playlist;
        }

        /** Saves the playlist given to the constructor, stamped with the current time. */
        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The stamp is taken before any bytes are written, and it stays in timestamp even when
            // the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name with this content, and only the
            // app can read the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(playlist);
                // timestamp sits beside the metadata keys at the top level, where open reads it
                // back with getLong.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not written to " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // As in open, a cancel that arrives during the write is kept instead of becoming DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        boolean isPending() { return state == State.PENDING; }

        boolean isRunning() { return state == State.RUNNING; }

        boolean isCancelled() { return state == State.CANCELLED; }

        boolean hasFailed() { return state == State.FAILED; }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // put drops a null value, and optString below reads a missing key back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("path", playlist.path);
            json.put("website", playlist.website);
            json.put("category", playlist.category);
            json.put("genre", playlist.genre);
            json.put("comment", playlist.comment);
            // Tracks keep their list order in the array, so fromJson rebuilds them in the same
            // order.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("location", item.location);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type);
                tracks.put(track);
            }
            // The tracks key is always written, even as an empty array, because fromJson's
            // getJSONArray needs it.
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.path = json.optString("path", null);
            playlist.website = json.optString("website", null);
            playlist.category = json.optString("category", null);
            playlist.genre = json.optString("genre", null);
            playlist.comment = json.optString("comment", null);
            // getJSONArray throws when "tracks" is missing or is not an array, so only files that
            // have one parse.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // The AudioItem arguments go in the order location, title, description, type,
                // which matches the keys toJson wrote.
                playlist.tracks.add(new AudioItem(track.optString("location", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the given metadata and the player's track arrays. cancel() may come
     * from the main thread while the worker adds tracks.
     */
    static class PlaylistExpander {
        /**
         * The caller sets these metadata fields directly, between construction and build, which
         * copies them into the playlist.
         */
        String id;
        String title;
        String author;
        String description;
        String artwork;
        String path;
        String website;
        String category;
        String genre;
        String comment;
        /**
         * Grows across addTracks calls. build copies it into a new playlist, so tracks added
         * afterwards do not change a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * It is volatile so that a cancel set from the main thread is seen by addTracks' loop
         * check on the worker.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING here. A second call keeps RUNNING, and a
            // cancelled expander stays CANCELLED.
            if (state == PlaylistFile.State.PENDING) {
                state = PlaylistFile.State.RUNNING;
            }
            // The cancel check runs before each index, so a cancel stops adding at the next track
            // and keeps the tracks added so far. The other three arrays need at least files.length
            // entries. For example, three files with two titles throws
            // ArrayIndexOutOfBoundsException at index 2, after two tracks were added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null once cancelled (the managers check isCancelled first). */
        Playlist build() {
            // A cancel before build returns null without copying anything.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.path = path;
            playlist.website = website;
            playlist.category = category;
            playlist.genre = genre;
            playlist.comment = comment;
            playlist.tracks.addAll(tracks);
            // A cancel that arrives during the copy still returns the playlist, but the state
            // stays CANCELLED rather than DONE.
            if (!isCancelled()) {
                state = PlaylistFile.State.DONE;
            }
            return playlist;
        }

        /**
         * Allowed in any state, even after build. It only changes the state, so the tracks added
         * so far remain.
         */
        void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        boolean isPending() { return state == PlaylistFile.State.PENDING; }

        boolean isRunning() { return state == PlaylistFile.State.RUNNING; }

        boolean isCancelled() { return state == PlaylistFile.State.CANCELLED; }
    }
}
