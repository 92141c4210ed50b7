/*
 * Holds a playlist's header fields and track list, with two ways to fill one. PlaylistStore reads
 * or writes it as a timestamped app file, and PlaylistExpander builds it from parallel arrays.
 * Each carries a volatile state; CANCELLED is checked before each track, which stops the loop and
 * keeps DONE from being set. The store-taking constructor and build() copy into a new instance
 * through copy, so the result has its own track list.
 */
package com.quaneza.app;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist: its description and its tracks.
 */
public class Playlist {

    public static class Track {
        public final String uri;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String uri, String title, String description, String trackType) {
            this.uri = uri;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String source;
    public String summary;
    public String artwork;
    public String language;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Builds the playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Copies whatever the store's playlist holds at this moment; the context is not read.
        copy(store.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.source = from.source;
        to.summary = from.summary;
        to.artwork = from.artwork;
        to.language = from.language;
        // The lists are separate, so later additions to one do not reach the other, while the
        // Track objects, whose fields are final, are shared.
        to.tracks.addAll(from.tracks);
    }

    /**
     * Loads a playlist from an app file, or saves one to it with the time of writing.
     */
    public static class PlaylistStore {

        public enum LoadState {
            IDLE, RUNNING, CANCELLED, FAILED, DONE
        }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;

        public PlaylistStore() {
            playlist = new Playlist();
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app file; content that is not a playlist sets FAILED, and a cancel stops it.
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // Only IDLE moves to RUNNING, so a store already CANCELLED stays so: the header is
            // still read but no track is added.
            if (state == LoadState.IDLE) {
                state = LoadState.RUNNING;
            }
            // A missing file, like any I/O error other than the two caught below, propagates out
            // and leaves the state as it was set above.
            try (InputStream stream = context.openFileInput(filename)) {
                DataInputStream in = new DataInputStream(stream);
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.name = in.readUTF();
                playlist.source = in.readUTF();
                playlist.summary = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.language = in.readUTF();
                // A count of zero or less adds none, and tracks are appended to whatever the list
                // already holds.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Arguments are evaluated left to right, so the four reads fill uri, title,
                    // description and type in the order save writes them.
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (EOFException | UTFDataFormatException e) {
                // A file cut short or holding bad string data sets FAILED instead of throwing;
                // tracks read before that remain.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // The stored timestamp is the save time, and load reads it back into this field.
            timestamp = System.currentTimeMillis();
            try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeLong(timestamp);
                for (String value : new String[]{playlist.id, playlist.name, playlist.source,
                        playlist.summary, playlist.artwork, playlist.language}) {
                    // Null header fields are written as "", so a name saved as null loads back as
                    // "".
                    out.writeUTF(value != null ? value : "");
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.uri);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
                out.flush();
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            IDLE, RUNNING, CANCELLED, DONE
        }

        public volatile ExpandState state = ExpandState.IDLE;
        public String source;
        public String summary;
        public String artwork;
        public String language;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the entries at the same index of the other arrays
         * ("" where an array is shorter); a cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // As in the store's load, only IDLE moves to RUNNING, so a cancel before expand adds
            // no track.
            if (state == ExpandState.IDLE) {
                state = ExpandState.RUNNING;
            }
            // With three files and two titles, the third track gets title "" from entry; array
            // entries past the last file are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Each call returns a new playlist with the constructor's id and name, the tracks added so
         * far and the header fields as they are now, so setting source or summary after expand
         * still takes effect.
         */
        public Playlist build() {
            Playlist built = new Playlist();
            copy(playlist, built);
            built.source = source;
            built.summary = summary;
            built.artwork = artwork;
            built.language = language;
            return built;
        }
    }
}
