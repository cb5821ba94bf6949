/*
 * Holds a playlist's metadata and its ordered list of items, with two helpers that produce it.
 * PlaylistLoader works in two steps: open reads and parses a JSON app file and records its
 * timestamp, then read turns that JSON into a Playlist. The same class can instead write a given
 * playlist to the file. PlaylistExpander builds a playlist from parallel string arrays, one item
 * per index. Both helpers keep a volatile LoaderState, so another thread can set CANCELLED to stop
 * a long loop.
 */
package com.el.alfa.aslam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its items. PlaylistLoader reads and writes it as a JSON app file; PlaylistExpander
 * builds one from lists of files, titles, descriptions and track types.
 */
public class Playlist {
    /**
     * Both id and title are fixed at construction; the other metadata fields default to "" or 0
     * until a loader or expander fills them in.
     */
    public final String id;
    public final String title;
    public String author = "";
    public String artworkUrl = "";
    public String description = "";
    public String language = "";
    public String version = "";
    public String source = "";
    public long created;
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistLoader {

        /**
         * PENDING means not yet started, and RUNNING is set when a call starts. DONE and FAILED
         * mean the call ended, and CANCELLED is set by another thread.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was written, in ms. */
        public long timestamp;
        /**
         * Volatile so that a CANCELLED set by another thread is seen by the open loop, which
         * checks it on every line.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        private final Playlist playlist;
        /**
         * Set only when open has parsed the file; read uses it and depends on it.
         */
        private JSONObject json;

        /** A loader that reads. */
        public PlaylistLoader() {
            // The playlist is null, so this loader can only open and read; write would need a
            // playlist.
            this(null);
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the app file; stops early when another thread sets state to CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        public void open(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // The file is read as UTF-8, matching the bytes that write produces.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // A cancel returns straight away; json stays unset and state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                // Parsing starts only after the whole file has been read, so a cancel during the
                // parse is not seen until the check below.
                json = new JSONObject(text.toString());
                // A missing "timestamp" key throws JSONException, so such a file ends as FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Keeps a CANCELLED state that was set while parsing, instead of replacing it with
            // DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Builds the playlist that open read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Every key, from id down to items, must be present; getString and getLong throw
                // when a key is missing, which turns into FAILED and an IOException.
                Playlist result = new Playlist(json.getString("id"), json.getString("title"));
                result.author = json.getString("author");
                result.artworkUrl = json.getString("artworkUrl");
                result.description = json.getString("description");
                result.language = json.getString("language");
                result.version = json.getString("version");
                result.source = json.getString("source");
                result.created = json.getLong("created");
                JSONArray list = json.getJSONArray("items");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Each item needs all four keys, and they are passed to AudioItem in the order
                    // title, description, path, trackType.
                    result.items.add(new AudioItem(item.getString("title"), item.getString("description"),
                            item.getString("path"), item.getString("trackType")));
                }
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Saves the playlist to the app file, with the current time as its timestamp.
         */
        public void write(Context context, String file) throws IOException {
            // Assumes this loader was built with a playlist; the single constructor argument is
            // the one written.
            state = LoaderState.RUNNING;
            try {
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    list.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("trackType", item.trackType));
                }
                // The key names here must match those that read looks up, and "timestamp" is added
                // only here.
                JSONObject object = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("artworkUrl", playlist.artworkUrl)
                        .put("description", playlist.description).put("language", playlist.language)
                        .put("version", playlist.version).put("source", playlist.source)
                        .put("created", playlist.created).put("items", list);
                // MODE_PRIVATE replaces any earlier content of the app file.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    // toString(1) indents each level by one space; open reads the lines back and
                    // joins them, so the layout does not affect parsing.
                    out.write(object.toString(1).getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public String author = "";
        public String artworkUrl = "";
        public String description = "";
        public String language = "";
        public String version = "";
        public String source = "";
        public long created;

        private final Playlist playlist;
        /**
         * Reuses PlaylistLoader's states; volatile so that a cancel from another thread stops the
         * expand loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one item per file, with the title, description and track type at the same index.
         * A cancel from another thread stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // Each of titles, descriptions and trackTypes must be at least as long as files, or
            // the index goes out of range. For example, files {"a.mp3"} with titles {"A"} gives
            // one item whose path is "a.mp3" and whose title is "A".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            // Returns the expander so that build can be chained.
            return this;
        }

        /**
         * Copies the public metadata fields into the playlist on each call and returns the same
         * instance each time. After a cancel, it holds only the items added before the cancel.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.language = language;
            playlist.version = version;
            playlist.source = source;
            playlist.created = created;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
