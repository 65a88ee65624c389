/*
 * Holds one playlist's details and tracks, and moves it between memory, a binary file in private
 * storage and the string arrays it is first built from. An Expander builds a playlist from
 * parallel arrays, and toPlaylist copies the result out. A Loader's save writes a playlist in a
 * fixed field order; load reads it back in that same order and keeps it for the Playlist(Loader,
 * Context) constructor. Both helpers keep a volatile state, so another thread can cancel them
 * between tracks.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: its details and its tracks. A {@link Loader} reads and writes it as a file
 * of the app's private storage, an {@link Expander} makes it from the track resource arrays.
 */
public class Playlist {
    // First int of a playlist file
    private static final int MAGIC = 0x504c5354;

    final String id;

    final String name;

    final String description;

    final int version;

    final String imageUrl;

    final long createdAt;

    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(String id, String name, String description, int version, String imageUrl,
            long createdAt) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.imageUrl = imageUrl;
        this.createdAt = createdAt;
    }

    /**
     * Creates the playlist that a loader has read
     *
     * @param loader Loader whose load() has completed
     * @param context Application context
     */
    Playlist(Loader loader, Context context) {
        // The loader's playlist must already be set, either by a finished load or by the
        // Loader(Playlist) constructor. Fields and track references are copied, so a later load
        // into the same loader leaves this playlist unchanged.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.description,
                loader.playlist.version, loader.playlist.imageUrl, loader.playlist.createdAt);
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads and writes a playlist file. The state may be set to CANCELLED from another thread,
     * which stops a load in progress.
     */
    static class Loader {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Another thread may set this to CANCELLED at any time. load then returns at once if it
         * has not started, or stops reading tracks and never marks DONE.
         */
        volatile State state = State.PENDING;

        // When the loaded file was saved, in milliseconds since the epoch
        long timestamp;

        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Loads a playlist file of the application's storage
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file is not a whole playlist file
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;

            try (DataInputStream in =
                         new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A file that doesn't start with MAGIC is refused before any field is read, so a
                // foreign file ends in FAILED rather than in garbage fields.
                if (in.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist file");
                }
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so these reads follow save's order: id,
                // name, description, version, imageUrl, createdAt. A null that save wrote comes
                // back as an empty string.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(),
                        in.readUTF(), in.readLong());

                // The count comes from the file, so zero or a negative count gives no tracks. A
                // cancel stops the loop early, yet the tracks read so far are still stored below
                // while the state stays CANCELLED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
            } catch (IOException ioEx) {
                // A missing file, a wrong MAGIC or a file that ends early (an EOFException) all
                // land here, so the state is FAILED whenever load throws an IOException.
                state = State.FAILED;
                throw ioEx;
            }

            // Leaves CANCELLED in place when the track loop was cut short, so callers can tell a
            // full load from a partial one.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time
         */
        void save(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeLong(System.currentTimeMillis());
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.description);
            out.writeInt(playlist.version);
            writeString(out, playlist.imageUrl);
            out.writeLong(playlist.createdAt);
            out.writeInt(playlist.tracks.size());

            for (AudioItem track : playlist.tracks) {
                writeString(out, track.url);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // DataOutputStream.writeUTF can't take null, so null is written as an empty string. A
            // value over 65535 encoded bytes makes writeUTF throw UTFDataFormatException.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Makes a playlist from the track resource arrays. It may be cancelled from another thread.
     */
    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;

        private volatile boolean cancelled;

        final String id;

        final String name;

        String description;

        int version;

        String imageUrl;

        long createdAt = System.currentTimeMillis();

        private final List<AudioItem> tracks = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds one track for each entry of the arrays, which are read at the same index
         *
         * @return This expander
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The other three arrays must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException ends the call. Calling expand again appends more
            // tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel seen during or right after the loop wins over DONE, even when every track
            // was added.
            state = isCancelled() ? State.CANCELLED : State.DONE;
            return this;
        }

        Playlist toPlaylist() {
            // description, version and imageUrl stay null or 0 unless they are set before this
            // call. The track list is copied, so a later expand won't reach this playlist.
            Playlist playlist = new Playlist(id, name, description, version, imageUrl, createdAt);
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
