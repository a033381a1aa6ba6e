/*
 * Holds a playlist's fields and track list, with two helpers that produce Playlist instances.
 * PlaylistLoader round-trips a playlist through one JSON object (the fields, a tracks array and a
 * save timestamp) using Context file streams, and records its progress in a volatile LoaderState
 * that other threads can read. PlaylistExpander gathers tracks from parallel arrays, can be
 * cancelled from another thread between tracks, and copies what it gathered into a new Playlist on
 * build.
 */
package com.norverex.kesayangankusamudracinta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistLoader reads one from a JSON file in the app's files folder
 * and saves one there with the save time; PlaylistExpander builds one with tracks added.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String category;
    String author;
    String imageUrl;
    String website;
    /**
     * Only the reference is final; loaders and expanders add to this list after construction.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state written on one thread is seen at once by the thread running load,
         * whose finally block checks it.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded or saved file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Returns the held playlist, which stays null until a load succeeds when the no-argument
         * constructor was used; the context is not used.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read. A cancel while it runs is kept.
         */
        void load(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            // Failure is assumed until the last step succeeds, so any throw, including
            // FileNotFoundException from openFileInput, leaves FAILED.
            LoaderState end = LoaderState.FAILED;
            try (InputStream in = context.openFileInput(name)) {
                // The \A delimiter makes the whole stream one token; an empty file makes next
                // throw NoSuchElementException, which the catch below turns into an IOException.
                JSONObject object = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // optString with a null default leaves absent keys null, which matches save, where
                // putting a null value leaves the key out.
                Playlist loaded = new Playlist(object.optString("id", null), object.optString("title", null));
                loaded.description = object.optString("description", null);
                loaded.category = object.optString("category", null);
                loaded.author = object.optString("author", null);
                loaded.imageUrl = object.optString("imageUrl", null);
                loaded.website = object.optString("website", null);
                // Unlike the other fields, tracks and timestamp are required: getJSONArray and
                // getLong throw JSONException when they are missing.
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = object.getLong("timestamp");
                // Assigned last, so a parse that fails partway never replaces an earlier playlist.
                playlist = loaded;
                end = LoaderState.DONE;
            } catch (JSONException | RuntimeException e) {
                throw new IOException(e);
            } finally {
                // Because the write is skipped once state is no longer RUNNING, a successful parse
                // still ends with the other thread's state, not DONE.
                if (state == LoaderState.RUNNING) {
                    state = end;
                }
            }
        }

        /**
         * Needs a non-null playlist, from the constructor or an earlier load; MODE_PRIVATE
         * replaces any file of that name, and state is not touched.
         */
        void save(Context context, String name) throws IOException {
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Set before writing, so after save the field equals the value stored in the file,
                // the one a later load reads back.
                timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("website", playlist.website).put("tracks", tracks);
                out.write(object.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static final class PlaylistExpander {
        final String id;
        final String title;
        String description;
        String category;
        String author;
        String imageUrl;
        String website;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Adds one track for each file; the other arrays give its title, description and type.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled or built expander keeps
            // its state.
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The cancel check runs before every track, so a cancel from another thread stops the
            // loop midway. The other arrays must be at least as long as files: with three files
            // and two titles, two tracks are added and i = 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The playlist with the added tracks, or null when cancelled.
         */
        Playlist build() {
            // A cancel at any time, even after tracks were added or after an earlier build, makes
            // this return null.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.website = website;
            // Copies the item references, so later addTracks calls don't change this playlist,
            // while the AudioItem objects themselves are shared.
            playlist.tracks.addAll(tracks);
            // Setting DONE doesn't block further calls: build can run again and returns a new
            // Playlist each time.
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }
    }
}
