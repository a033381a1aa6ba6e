/*
 * Drives the two playlist manager services through intents under Robolectric and checks what they
 * broadcast, the playlist they hold in static state and the status they persist. Each test
 * registers listeners on a Host first, sets or clears the manager's current playlist through its
 * static setter, then queues intents and lets the host settle so every queued request has run
 * before the assertions. Saving writes a named file that a later load reads back, and the last
 * test adds AudioService to show that loading a different playlist or expanding the current one
 * stops playback.
 */
package com.norverex.kesayangankusamudracinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix plus "action." plus the verb; broadcasts use "broadcast." the
     * same way.
     */
    private static final String PREFIX = Audioplayer_1591409395_fd66b50a80_PlaylistManager.getPackagePrefix();
    private static final String PREFIX_1585 = Audioplayer_1585465492_ec718c50ff_PlaylistManager.getPrefix();
    /**
     * The 1585 manager's extras are addressed under this literal prefix rather than one its class
     * supplies.
     */
    private static final String EXTRA_1585 = "com.norverex.kesayangankusamudracinta.PlaylistManager.extra.";
    /**
     * JUnit builds a new instance per test method, so each test gets its own Host.
     */
    private final Host host;

    public PlaylistManagerTest() throws Exception {
        host = new Host();
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.tracks.add(new AudioItem("http://127.0.0.1/" + id + ".wav", "Track of " + id, "About " + id, "audio/wav"));
        return playlist;
    }

    /**
     * Explicit intent aimed at the manager class, so it starts that service whatever the action
     * string is.
     */
    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1591409395_fd66b50a80_PlaylistManager.class);
    }

    private Intent request1585(String action) {
        return new Intent(PREFIX_1585 + "action." + action, null, host.app, Audioplayer_1585465492_ec718c50ff_PlaylistManager.class);
    }

    /**
     * All intents are started before a single settle, so they queue in the given order; the cancel
     * test depends on CANCEL being queued ahead of the load it cancels.
     */
    private void run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
    }

    /**
     * SAVE takes no playlist in the intent; it writes whatever the static loaded playlist is, so
     * the setter must come first.
     */
    private void save(Playlist playlist, String filename) throws Exception {
        Audioplayer_1591409395_fd66b50a80_PlaylistManager.setLoadedPlaylist(playlist);
        run(request("SAVE").putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_FILENAME, filename));
    }

    /**
     * The key names are shared by both managers and only the prefix differs; with
     * SAVE_AFTER_EXPANDING set, the expanded playlist is also written to the file "expanded".
     */
    private Intent expand(Intent request, String extraPrefix) {
        return request.putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extraPrefix + "FILENAME", "expanded")
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        // The list fills as matching broadcasts arrive, so it has to be registered before anything
        // runs.
        List<Intent> loaded = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED");
        save(playlist("p1"), "list");
        // Clearing the in-memory playlist means the assertions below can only pass if the load
        // read the file back.
        Audioplayer_1591409395_fd66b50a80_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "list"));

        assertEquals("p1", loaded.get(0).getStringExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1591409395_fd66b50a80_PlaylistManager.getLoadedPlaylist();
        assertEquals("Title p1", playlist.title);
        assertEquals("Track of p1", playlist.tracks.get(0).title);
        assertEquals("http://127.0.0.1/p1.wav", playlist.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591409395_fd66b50a80_PlaylistManager.readStatus(host.app));
        assertFalse(Audioplayer_1591409395_fd66b50a80_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void savedPlaylistLoadsFreshThroughThe1585Manager() throws Exception {
        // Both actions land in one list in arrival order: index 0 is the SAVED broadcast from the
        // save and index 1 the LOADED one.
        List<Intent> loaded = host.listen(PREFIX_1585 + "broadcast.PLAYLIST_LOADED", PREFIX_1585 + "broadcast.PLAYLIST_SAVED");
        Audioplayer_1585465492_ec718c50ff_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        run(request1585("SAVE").putExtra(EXTRA_1585 + "FILENAME", "list"));
        Audioplayer_1585465492_ec718c50ff_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1585465492_ec718c50ff_PlaylistManager.loadIntent(host.app, "list"));

        assertEquals("p1", loaded.get(1).getStringExtra(EXTRA_1585 + "PLAYLIST_ID"));
        assertEquals("Track of p1", Audioplayer_1585465492_ec718c50ff_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585465492_ec718c50ff_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        List<Intent> notLoaded = host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
        save(playlist("p1"), "list");
        // After 20 ms the saved file is older than the 10 ms maximum age passed next, so that load
        // must report STALE instead of loading.
        Thread.sleep(20);
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "list")
                .putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        // A name with no file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while the empty name is
        // expected to end in an ERROR broadcast carrying ERROR_LOADING.
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "missing"));
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, ""));

        // The STATUS extra is read under this fixed key, not one built from PREFIX.
        String status = "com.example.audioapp.PlaylistManager.extra.STATUS";
        assertEquals("STALE", notLoaded.get(0).getStringExtra(status));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(status));
        assertEquals(PREFIX + "broadcast.ERROR", notLoaded.get(2).getAction());
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(status));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        List<Intent> expanded = host.listen(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        Audioplayer_1591409395_fd66b50a80_PlaylistManager.setLoadedPlaylist(playlist("p1"));
        run(expand(request("EXPAND"), "com.example.audioapp.PlaylistManager.extra."));

        assertEquals("p1", expanded.get(0).getStringExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1591409395_fd66b50a80_PlaylistManager.getLoadedPlaylist();
        assertEquals("Title p1", playlist.title);
        // One starting track plus the array entries gives 2, with the array track checked at index
        // 1 after the playlist's own track.
        assertEquals(2, playlist.tracks.size());
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals("http://127.0.0.1:8765/track2.wav", playlist.tracks.get(1).file);
        // The file shows the SAVE_AFTER_EXPANDING flag took effect, and the status then reads
        // SAVED rather than FRESH.
        assertTrue(new File(host.app.getFilesDir(), "expanded").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591409395_fd66b50a80_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandThroughThe1585ManagerKeepsTheWebsite() throws Exception {
        Playlist current = playlist("p1");
        current.website = "http://example.org/";
        Audioplayer_1585465492_ec718c50ff_PlaylistManager.setCurrentPlaylist(current);
        run(expand(request1585("EXPAND"), EXTRA_1585));

        Playlist playlist = Audioplayer_1585465492_ec718c50ff_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title p1", playlist.title);
        assertEquals("http://example.org/", playlist.website);
        // Here index 0 holds "Track 1" from the arrays, and title and website are kept from the
        // playlist that was set.
        assertEquals("Track 1", playlist.tracks.get(0).title);
        assertTrue(new File(host.app.getFilesDir(), "expanded").exists());
    }

    @Test
    public void expandOrSaveWithNothingLoadedFails() throws Exception {
        List<Intent> errors = host.listen(PREFIX + "broadcast.ERROR");
        // No playlist is set in this test, so expanding and saving are each expected to send one
        // ERROR broadcast, in that order.
        run(expand(request("EXPAND"), "com.example.audioapp.PlaylistManager.extra."));
        run(request("SAVE").putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_FILENAME, "list"));

        String status = "com.example.audioapp.PlaylistManager.extra.STATUS";
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra(status));
        assertEquals("ERROR_SAVING", errors.get(1).getStringExtra(status));
        // The saving flag must be cleared even when the save fails.
        assertFalse(Audioplayer_1591409395_fd66b50a80_PlaylistManager.isSaving(host.app));
    }

    @Test
    public void cancelEndsTheLoadOrExpandCancelled() throws Exception {
        List<Intent> errors = host.listen(PREFIX + "broadcast.ERROR");
        save(playlist("p1"), "list");
        // CANCEL runs before the load it precedes, so the load ends with CANCELLED_LOADING and
        // that status is persisted.
        run(request("CANCEL"), Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1591409395_fd66b50a80_PlaylistManager.readStatus(host.app));

        run(request("CANCEL"), expand(request("EXPAND"), "com.example.audioapp.PlaylistManager.extra."));
        // Exactly two errors means the second cancel produced one error and nothing else.
        assertEquals(2, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1591409395_fd66b50a80_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void trackStopsWhenAnotherPlaylistLoadsOrItsOwnIsExpanded() throws Exception {
        // Registers "/track.wav" with a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/track.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created, so players.get(0) is the one
        // AudioService makes.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        save(playlist("p1"), "one");
        save(playlist("p2"), "two");
        Intent play = new Intent(host.app, AudioService.class).putExtra(AudioService.EXTRA_FILE, "/track.wav");

        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "one"), play);
        AudioService service = host.service(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Reloading the playlist that is already loaded must leave the service running; only
        // loading "two" afterwards stops it.
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "one"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        run(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(host.app, "two"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Forgets the stopped service so that host.service below returns the instance the next
        // play starts.
        host.services.remove(AudioService.class);
        run(play);
        service = host.service(AudioService.class);
        // Expanding the playlist that is still loaded must stop that new service as well.
        run(expand(request("EXPAND"), "com.example.audioapp.PlaylistManager.extra."));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
