/*
 * Runs playlist work on the service's background thread in response to LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports each outcome to in-process listeners as local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so readStatus and
 * the isLoading, isSaving and isExpanding helpers can check progress from any context. A static
 * current playlist ties the actions together: LOAD and EXPAND replace it on success and SAVE
 * writes whatever it holds, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the calling thread, which flags the running loader or
 * expander and stops the service.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585465492_ec718c50ff_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a stopped service instance; this is how a later EXPAND or SAVE sees
     * the playlist that an earlier LOAD stored.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; the loader field is reused for both
     * loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager bcastMgr;

    /**
     * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast copy its name into the STATUS
     * extra, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585465492_ec718c50ff_PlaylistManager() {
	super("Audioplayer_1585465492_ec718c50ff_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Obtained before any intent reaches onHandleIntent, because every broadcast helper uses it.
	bcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	/* Cancel the loading or expanding if necessary */
	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	    // Skipped while status is SAVING, because the loader field then holds the saver; only a
	    // pending or running load is flagged.
	    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}

	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    // A cancelled expander makes onHandleIntent report CANCELLED_EXPANDING once build returns.
	    playlistExpander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	// Null intents are ignored.
	if (intent == null)
	    return;

	final String action = intent.getAction();

	if ("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.LOAD".equals(action)) {
	    setStatus(PlaylistStatus.LOADING);

	    // MAX_AGE defaults to 86,400,000 ms (24 h); a value of 0 turns the age check off, which is
	    // what loadIntent asks for.
	    final String f = intent.getStringExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME");
	    /* Defaults to one day */
	    final long maxAge = intent.getLongExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    Playlist loaded = null;
	    Intent broadcast = null;

	    // A null or empty name fails at once with ERROR_LOADING, and the error broadcast carries
	    // no filename extra when the name is null.
	    if (TextUtils.isEmpty(f)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(f, null);
		return;
	    } else {
		loaded = loadPlaylist(f, maxAge);
	    }

	    // Cancellation overrides any loaded result: a playlist that was read successfully is
	    // dropped here and currentPlaylist is left unchanged, although loadPlaylist has already
	    // passed it to AudioService.
	    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(f, null);
		return;
	    }

	    if (loaded != null) {
		broadcast = new Intent();
		broadcast.setAction("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = loaded;
		broadcast.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME", f);
		broadcast.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
	    } else {
		// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the STATUS extra tells
		// listeners which one; a cancelled read that left status at LOADING is caught above.
		broadcast = new Intent();
		broadcast.setAction("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME", f);
	    }

	    bcastMgr.sendBroadcast(broadcast);

	    return;
	} else if ("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.EXPAND".equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);

	    // EXPAND needs a playlist already in currentPlaylist; without one it fails, and the error
	    // carries neither a filename nor an id.
	    Playlist current = getCurrentPlaylist();
	    if (current == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }

	    String currentId = current.id;
	    int filesId, titlesId, descrsId, trackTypesId;
	    String saveFileName;
	    boolean save;
	    Playlist expanded = null;

	    // Each resource id defaults to 0, which is never a valid resource, so getStringArray
	    // throws if an extra is missing.
	    filesId = intent.getIntExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILES_RES_ID", 0);
	    titlesId = intent.getIntExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.TITLES_RES_ID", 0);
	    descrsId = intent.getIntExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    trackTypesId = intent.getIntExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    saveFileName = intent.getStringExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME");
	    // Saving after expansion needs the flag; an empty filename turns it off here, and a null
	    // one is later rejected by savePlaylist with ERROR_SAVING.
	    save = !"".equals(saveFileName) && intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, current.id);
		return;
	    } else {
		Resources r = getResources();

		if (r != null) {
		    // The expander rebuilds the playlist from four parallel string arrays, keeping the
		    // current id and title and the metadata copied below.
		    playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);

		    if (playlistExpander != null) {
			final String[] files = r.getStringArray(filesId);
			final String[] titles = r.getStringArray(titlesId);
			final String[] descrs = r.getStringArray(descrsId);
			final String[] trackTypes = r.getStringArray(trackTypesId);

			playlistExpander.author = current.author;
			playlistExpander.description = current.description;
			playlistExpander.imageUrl = current.imageUrl;
			playlistExpander.website = current.website;

			expanded = playlistExpander.addTracks(files, titles, descrs, trackTypes).build();
		    }
		}
	    }

	    // Checked after building, so a CANCEL that arrives during addTracks or build throws the
	    // result away.
	    if (playlistExpander != null && playlistExpander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, currentId);
		return;
	    }

	    if (expanded != null) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService is told before listeners receive PLAYLIST_EXPANDED.
		AudioService.onPlaylistExpanded(expanded);

		final Intent broadcast = new Intent();
		broadcast.setAction("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before saving, so a later SAVE writes the expanded playlist.
		// Listeners get PLAYLIST_EXPANDED before the save result is broadcast.
		currentPlaylist = expanded;
		broadcast.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
		bcastMgr.sendBroadcast(broadcast);

		if (save) {
		    savePlaylist(expanded, saveFileName);
		}
	    } else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, currentId);
	    }

	    return;
	}

	if ("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.SAVE".equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    savePlaylist(currentPlaylist, intent.getStringExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME"));
	    return;
	}

	if ("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.CANCEL".equals(action)) {
	    /* Cancelling is handled in onStartCommand */
	    return;
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
     * intent is still being handled; the CANCEL intent still goes to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;

		if (playlistLoader != null) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}

		// Stopping the service leads to onDestroy, which checks the loader and expander again.
		stopSelf();
	    }
	}

	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change is written to shared preferences with a synchronous commit, so
     * readStatus in another component sees it immediately.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	writeStatus("STATUS", status);
    }

    /**
     * Loads playlist from file
     *
     * @param f			Filename
     * @param maxAgeInMillis	If the file has been saved longer ago, don't load.  0 = don't check
     * @return			The loaded playlist
     */
    private Playlist loadPlaylist(String f, long maxAgeInMillis) {
	// Stored in the field before reading, so a CANCEL or onDestroy can reach this loader in the
	// middle of a read.
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader == null) {
	    return null;
	}

	Playlist result = null;

	try {
	    long now, saveTime, ageInMillis;
	    now = System.currentTimeMillis();

	    /* Try to load the playlist first; if loaded ok, check age */
	    playlistLoader.load(this, f);
	    // On a cancelled read, result stays null and status keeps its earlier value.
	    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		saveTime = playlistLoader.timestamp;
		ageInMillis = now - saveTime;

		// With a max age of 86,400,000, a file saved 25 h ago has an age of 90,000,000 and is
		// STALE; a timestamp in the future gives a negative age and is also STALE; a max age of 0
		// accepts any age.
		if (maxAgeInMillis > 0L && (ageInMillis < 0L || ageInMillis > maxAgeInMillis)) {
		    setStatus(PlaylistStatus.STALE);
		} else {
		    result = playlistLoader.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.onPlaylistLoaded(result);
		}
	    } else if (playlistLoader.hasFailed()) {
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	} catch (FileNotFoundException e) {
	    // A missing file is reported as NOT_FOUND instead of a load error; this catch must come
	    // before IOException, its superclass.
	    setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return result;
    }

    private void savePlaylist(Playlist p, String fn) {
	// A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast.
	if (p == null || fn == null || "".equals(fn)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fn, null);
	    return;
	}

	setStatus(PlaylistStatus.SAVING);

	/* Create PlaylistSaver */
	playlistLoader = new Playlist.PlaylistLoader(p);
	if (playlistLoader == null) {
	    return;
	}

	/* Try to save the playlist */
	try {
	    // On success PLAYLIST_SAVED is sent with the filename; an IOException sends ERROR with
	    // status ERROR_SAVING instead.
	    playlistLoader.save(this, fn);
	    setStatus(PlaylistStatus.SAVED);
	    broadcastPlaylistSaved(fn);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fn, null);
	}
    }

    private void broadcastPlaylistSaved(String f) {
	Intent i = new Intent();
	i.setAction("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.broadcast.PLAYLIST_SAVED");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME", f);
	bcastMgr.sendBroadcast(i);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id extras
     * are added only when they are non-null, so receivers must expect either one to be missing.
     */
    private void broadcastError(String f, String pId) {
	Intent i = new Intent();
	i.setAction("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.broadcast.ERROR");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.STATUS", status.name());

	if (f != null) {
	    i.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME", f);
	}

	if (pId != null) {
	    i.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.PLAYLIST_ID", pId);
	}

	bcastMgr.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Common prefix of this service's action and broadcast strings; the extra keys use a different
     * prefix.
     */
    public static String getPrefix() {
        return "com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.";
    }

    private void writeStatus(String key, PlaylistStatus value) {
	SharedPreferences prefs = getSharedPreferences("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager", MODE_PRIVATE);

	if (prefs != null) {
	    SharedPreferences.Editor edit = prefs.edit();

	    if (edit != null) {
		edit.putString(key, value.name());
		edit.commit();
	    }
	}
    }

    /**
     * Returns UNKNOWN until the first status write; a stored name that matches no constant would
     * make Enum.valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = cw.getSharedPreferences("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager", MODE_PRIVATE);

	if (prefs != null && prefs.contains("STATUS")) {
	    result = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	return result;
    }

    /**
     * Builds a LOAD request with a max age of 0, so the stored file is accepted no matter how old
     * it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.norverex.kesayangankusamudracinta.Audioplayer_1585465492_ec718c50ff.PlaylistManager.action.LOAD", null, context, Audioplayer_1585465492_ec718c50ff_PlaylistManager.class);
        intent.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norverex.kesayangankusamudracinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper cw) {
	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	// EXPANDING counts as loading here, and as saving in isSaving.
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
