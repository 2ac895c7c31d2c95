/*
 * Holds a playlist's fields and tracks, and two workers that produce one: PlaylistCache reads and
 * writes it as JSON through AppFiles, and PlaylistExpander builds it from parallel arrays. Both
 * workers keep a volatile state that another thread can set to CANCELLED, and each stores its
 * playlist only once the work succeeds. The non-private constructor copies a playlist out of a
 * cache.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, with the cache that saves it to and loads it from the app's files
 * dir, and the expander that builds its tracks from resource arrays.
 */
class Playlist {

    static class Track {
        String file;
        String title;
        String description;
        String type;
    }

    String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String copyright;
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * cache.playlist must already be set, by load or by the one-argument PlaylistCache
     * constructor. The new list holds the same Track objects as the cached one, and context is not
     * read.
     */
    Playlist(PlaylistCache cache, Context context) {
        Playlist other = cache.playlist;
        id = other.id;
        title = other.title;
        description = other.description;
        imageUrl = other.imageUrl;
        author = other.author;
        copyright = other.copyright;
        tracks.addAll(other.tracks);
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir.
     */
    static class PlaylistCache {

        enum CacheState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        volatile CacheState state = CacheState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistCache() {
        }

        PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        void load(Context context, String fileName) throws IOException {
            state = CacheState.RUNNING;
            String text = AppFiles.read(context, fileName);
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // optString with a null default gives null for absent keys, matching save, where
                // JSONObject.put with a null value leaves the key out.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                // tracks and timestamp are required: if either is missing, getJSONArray or getLong
                // throws, state becomes FAILED and the playlist from any earlier load stays.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject item = tracks.getJSONObject(i);
                    Track track = new Track();
                    track.file = item.optString("file", null);
                    track.title = item.optString("title", null);
                    track.description = item.optString("description", null);
                    track.type = item.optString("type", null);
                    loaded.tracks.add(track);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
            // If another thread changed state during the read, for example to CANCELLED, that
            // value is kept rather than overwritten with FINISHED.
            if (state == CacheState.RUNNING) {
                state = CacheState.FINISHED;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = CacheState.RUNNING;
            // The timestamp is taken before writing and is the value load gives back.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // playlist must be non-null, so only a cache built with a playlist, or one that
                // has loaded, can save.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("copyright", playlist.copyright).put("tracks", tracks);
                AppFiles.write(context, fileName, json.toString());
            } catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }
            state = CacheState.FINISHED;
        }
    }

    /**
     * Builds a playlist with one track per file, taking each track's title, description and type
     * from the arrays at the same index.
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile ExpandState state = ExpandState.PENDING;
        String description;
        String imageUrl;
        String author;
        String copyright;
        private final String id;
        private final String title;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * All three other arrays must be at least as long as files, or an
         * ArrayIndexOutOfBoundsException ends the call. Cancellation is checked before each track:
         * with five files and cancel() called after the second, the loop stops, state stays
         * CANCELLED and getPlaylist() keeps its previous value, null if no earlier run finished.
         * Returning this lets a caller chain expand(...).getPlaylist().
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            Playlist expanded = new Playlist();
            expanded.id = id;
            expanded.title = title;
            // The optional fields come from the expander's own fields, so they must be set before
            // expand is called.
            expanded.description = description;
            expanded.imageUrl = imageUrl;
            expanded.author = author;
            expanded.copyright = copyright;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = types[i];
                expanded.tracks.add(track);
            }
            if (!isCancelled()) {
                playlist = expanded;
                state = ExpandState.FINISHED;
            }
            return this;
        }

        Playlist getPlaylist() {
            return playlist;
        }
    }
}
