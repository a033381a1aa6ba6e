/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a local broadcast. Every phase change goes through setStatus,
 * which keeps the status in a volatile field and also commits it to a private preferences file, so
 * the static helpers such as isLoading can read the last status from any ContextWrapper without
 * reaching the service. A load stores its result in the static loadedPlaylist. An expand reads
 * that playlist, builds a longer one from string-array resources, replaces it and can then chain a
 * save, while a save writes loadedPlaylist to a file. A cancel skips the queue in onStartCommand
 * by setting a flag and cancelling the active loader or expander.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591409395_fd66b50a80_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the prefix from getPackagePrefix, while the extras use
     * their own fixed strings; senders and receivers must use these constants so the names match.
     */
    static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in int arithmetic; it
     * applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent works on the worker thread, and cancelling reads and writes them across the
     * two.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never reset in this class, so for the life of this service
     * instance every later load and expand ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value given to setStatus; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so the one-day default
     * applies only to load intents built elsewhere without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1591409395_fd66b50a80_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Runs the loader synchronously and returns a playlist only when loading finished without
     * cancel or failure and the stored timestamp is within the allowed age; every other path
     * returns null and, except on cancel, records the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel the playlist stays null and no status is set here, so the caller's
            // LOADING remains until it reports the cancel.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // With maxAgeMillisecs 86,400,000, a file stamped 90,000,000 ms ago counts as
                // STALE, and so does a timestamp in the future, which gives a negative age; a max
                // age of 0 or less skips the check.
                long currentAgeMillisecs = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (currentAgeMillisecs < 0 || currentAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on this worker thread, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string is the enum name that
     * putStatus writes, so renaming a PlaylistStatus constant makes valueOf throw for values
     * stored earlier.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one putStatus writes to, or readers only ever see UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1591409395_fd66b50a80.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.example.audioapp.Audioplayer_1591409395_fd66b50a80.PlaylistManager.";
    }

    /**
     * loadedPlaylist is static, so a playlist set here is shared with every service instance and
     * is what later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader, which also becomes the loader that onDestroy checks; a
     * null playlist or an empty filename is reported as ERROR_SAVING before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Something has gone wrong.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before persisting, so a broadcast sent right after this call carries the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Writes the playlist status to this service's preferences file.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.audioapp.Audioplayer_1591409395_fd66b50a80.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before it returns, so a readStatus that follows on any thread sees
                // this status.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so receivers can tell which failure happened; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save. The
     * persisted status remains until the next setStatus, including one left by an instance that
     * has stopped.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static Playlist loadedPlaylist;


    public Audioplayer_1591409395_fd66b50a80_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1591409395_fd66b50a80_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a load or expand that is still pending or
        // running is marked cancelled so its work stops.
        if (!PlaylistStatus.SAVING.equals(status) && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Cancel requests are handled here right away instead of waiting in the intent queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, a cancel included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Try to load the specified file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the extra falls back to the one-day limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    // Simply return if no filename was specified and signal error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Return if the loading was cancelled.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Check whether playlist is available now.
                if (playlist == null) {
                    // Playlist is not available - broadcast error.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // Playlist is here. Set it to the loaded playlist and broadcast success.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast goes out, so receivers that call
                    // getLoadedPlaylist already see it.
                    Audioplayer_1591409395_fd66b50a80_PlaylistManager.loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Create the expanded playlist and notify the client.
                Playlist origPlaylist = Audioplayer_1591409395_fd66b50a80_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;

                // Expanding works only on a playlist that an earlier load, expand or
                // setLoadedPlaylist has left in loadedPlaylist.
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = origPlaylist.id;

                // An id that is missing stays 0, and getStringArray rejects 0 with
                // Resources.NotFoundException, so callers must pass all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is chained only when requested and the filename is not empty; a null
                // filename still passes this check, and savePlaylist then reports it as
                // ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Return if the expanding was cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    // Create an expanded playlist.
                    Resources res = getResources();
                    if (res != null) {
                        // The id and title go to the constructor, and the remaining metadata is
                        // copied from the original before the tracks are added.
                        playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] audioTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = origPlaylist.description;
                            playlistExpander.category = origPlaylist.category;
                            playlistExpander.author = origPlaylist.author;
                            playlistExpander.imageUrl = origPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, audioTypes).build();
                        }
                    }
                }

                // Return if the expanding was cancelled.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Check whether the expanded playlist is available.
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Expanded playlist was created - broadcast it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1591409395_fd66b50a80_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Save the expanded playlist if desired.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now, which is the result of the last load or
                // expand.
                savePlaylist(Audioplayer_1591409395_fd66b50a80_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }

    }
}
