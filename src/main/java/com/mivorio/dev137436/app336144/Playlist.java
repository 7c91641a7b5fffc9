/*
 * Holds a playlist's header strings and its ordered Track list, and moves it through one binary
 * format. PlaylistLoader fills its own Playlist from an app-private file or an http(s) response
 * and can write the same fields back, while Builder assembles one from parallel arrays. A caller
 * copies a loaded result out through the Playlist(PlaylistLoader, Context) constructor. Both
 * helpers carry a volatile state that another thread may set to cancelled, and their loops check
 * it between tracks, so a cancel leaves a shorter track list rather than an exception.
 */
package com.mivorio.dev137436.app336144;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it, in one format both ways; Builder
 * makes one from the preloaded track arrays.
 */
public class Playlist {
    String playlistId;
    String title;
    String author;
    String subtitle;
    String imageUrl;
    String copyright;
    /**
     * Tracks stay in the order they were read or added; the list object is final but the loader
     * and builder append to it.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /** The playlist that the loader has read. */
    Playlist(final PlaylistLoader loader, final Context context) {
        // The header fields are copied and the loader's tracks are appended to this playlist's own
        // list, while the Track objects stay shared, which is harmless since every Track field is
        // final.
        final Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        author = loaded.author;
        subtitle = loaded.subtitle;
        imageUrl = loaded.imageUrl;
        copyright = loaded.copyright;
        tracks.addAll(loaded.tracks);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from the app's private file of that name or from an http(s) URL, or writes
     * one. A cancel, by setting state to CANCELLED from another thread, stops the read.
     */
    static class PlaylistLoader {
        enum LoaderState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * load writes LOADING, then FAILED on an IOException or LOADED on success, but leaves a
         * CANCELLED set during the read in place; write never touches it.
         */
        volatile LoaderState state;
        /** The time the file or the response was last modified, in milliseconds. */
        long lastModified;
        /**
         * The playlist that load fills and write reads: a fresh empty one from the no-argument
         * constructor, or one passed in to be written.
         */
        private final Playlist playlist;

        PlaylistLoader() {
            this(new Playlist());
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A missing file or URL throws FileNotFoundException, a broken one another IOException. */
        void load(final Context context, final String filenameOrUrl) throws IOException {
            state = LoaderState.LOADING;
            try {
                final InputStream input;
                if (filenameOrUrl.startsWith("http://") || filenameOrUrl.startsWith("https://")) {
                    // No Accept or User-Agent header is sent; the connect timeout is 30 seconds
                    // and the read timeout 60. A 404 or 410 throws FileNotFoundException and any
                    // other non-2xx code an IOException.
                    final HttpURLConnection connection = HttpUtils.openConnection(filenameOrUrl, null, null, 30000, 60000);
                    // HttpURLConnection gives 0 when the response has no Last-Modified header.
                    lastModified = connection.getLastModified();
                    input = connection.getInputStream();
                } else {
                    final File file = context.getFileStreamPath(filenameOrUrl);
                    // File.lastModified gives 0 for a missing file, and that 0 is stored before
                    // openFileInput throws FileNotFoundException.
                    lastModified = file.lastModified();
                    input = context.openFileInput(filenameOrUrl);
                }
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(input))) {
                    read(in);
                }
            } catch (IOException e) {
                // Any IOException, a missing file included, marks the loader FAILED before the
                // caller sees it, even if a cancel was set meanwhile.
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel during read ends the track loop without an exception, so load returns
            // normally with fewer tracks and state still CANCELLED.
            if (!isCancelled()) state = LoaderState.LOADED;
        }

        /**
         * The layout read expects: six header strings, the track count as a four-byte int, then
         * four strings per track. A string over 65535 encoded bytes makes writeUTF throw
         * UTFDataFormatException.
         */
        void write(final DataOutputStream out) throws IOException {
            writeString(out, playlist.playlistId);
            writeString(out, playlist.title);
            writeString(out, playlist.author);
            writeString(out, playlist.subtitle);
            writeString(out, playlist.imageUrl);
            writeString(out, playlist.copyright);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        /**
         * Tracks are appended, not replaced, so loading twice through one loader doubles the list
         * while the header fields are overwritten.
         */
        private void read(final DataInputStream in) throws IOException {
            playlist.playlistId = readString(in);
            playlist.title = readString(in);
            playlist.author = readString(in);
            playlist.subtitle = readString(in);
            playlist.imageUrl = readString(in);
            playlist.copyright = readString(in);
            final int trackCount = in.readInt();
            if (trackCount < 0) throw new IOException("Broken playlist: " + trackCount + " tracks");
            for (int i = 0; i < trackCount && !isCancelled(); i++) {
                // Java evaluates constructor arguments left to right, so the four reads fill file,
                // title, description and type in the order write emitted them.
                playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
            }
        }

        /**
         * Example: null writes the single byte false; "ab" writes true, a two-byte length of 2 and
         * the two bytes, five bytes in all.
         */
        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from parallel track arrays. cancel() may come from another thread and stops
     * addTracks.
     */
    static class Builder {
        enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String author;
        String subtitle;
        String imageUrl;
        String copyright;
        private volatile boolean cancelled;
        /**
         * build returns this same object, so tracks added after build still show up in the
         * playlist it returned.
         */
        private final Playlist playlist = new Playlist();

        Builder(final String playlistId, final String title) {
            playlist.playlistId = playlistId;
            playlist.title = title;
        }

        /** One track per entry of files; a shorter array leaves that field null. */
        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // A cancel made earlier keeps state CANCELLED; otherwise state goes EXPANDING, and
            // reaches EXPANDED only if no cancel arrives during the loop.
            if (!cancelled) state = ExpanderState.EXPANDING;
            // files sets the track count and every array must be non-null. Example: three files
            // and two titles give a third track whose title is null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            if (!cancelled) state = ExpanderState.EXPANDED;
            return this;
        }

        /**
         * Header fields are copied at each call, so author and the rest must be set before build;
         * a later build updates and returns the same object.
         */
        Playlist build() {
            playlist.author = author;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            return playlist;
        }

        /**
         * The loop in addTracks reads the flag, not state, and stops before its next track.
         */
        void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private static String entry(final String[] values, final int index) {
            return index < values.length ? values[index] : null;
        }
    }
}
