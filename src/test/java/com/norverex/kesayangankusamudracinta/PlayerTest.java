/*
 * Drives the Audioplayer_1591409395_fd66b50a80 activity end to end under Robolectric, with Host
 * serving tracks from stubs/ and running the cache and player services. start creates the activity
 * and settles, list and rows read the visible track grid, tap clicks a row and waits for the
 * fetch, and shownTrackFields reads the track dialog. Shadow media classes are primed before
 * start, so metadata reads and playback get chosen results for the cached track path.
 */
package com.norverex.kesayangankusamudracinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private String track1;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serveTracks();
        host.bindCacheService();
        // The path where the cache is expected to store the first fetched track; the shadow
        // metadata and media info below are keyed by it.
        track1 = new File(new File(host.app.getCacheDir(), "audio_cache"), "track1.wav").getAbsolutePath();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private Audioplayer_1591409395_fd66b50a80 start() throws Exception {
        // setupActivity takes the activity through create, start and resume; settle then lets the
        // playlist load and any started services run.
        Audioplayer_1591409395_fd66b50a80 player = Robolectric.setupActivity(Audioplayer_1591409395_fd66b50a80.class);
        host.settle();
        return player;
    }

    private static RecyclerView list(Audioplayer_1591409395_fd66b50a80 player) {
        return (RecyclerView) player.findViewById(R.id.tracks);
    }

    private static List<String> rows(Audioplayer_1591409395_fd66b50a80 player) {
        // Only rows laid out as children are counted, and each child must be a TextView or the
        // cast fails.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(player).getChildCount(); i++) {
            rows.add(((TextView) list(player).getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void tap(Audioplayer_1591409395_fd66b50a80 player, int row) throws Exception {
        list(player).getChildAt(row).performClick();
        // The ProgressDialog must already be showing right after the click, before settle lets the
        // fetch run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
    }

    private static List<String> shownTrackFields() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> fields = new ArrayList<>();
        // Read in this order: title, artist, album, year, description, which is the order the
        // tests assert.
        for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_year, R.id.track_description}) {
            fields.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return fields;
    }

    @Test
    public void firstStartListsTheArrayTracksAndTheNextListsThemFromTheSavedFile() throws Exception {
        // With no saved file yet, the rows come from the resource arrays, and the playlist is then
        // written to PLAYLIST_FILENAME.
        assertEquals(Arrays.asList("Track 1", "Track 2"), rows(start()));
        assertTrue(new File(host.app.getFilesDir(), Audioplayer_1591409395_fd66b50a80.PLAYLIST_FILENAME).exists());

        // A second activity on the same Host finds that file, and readStatus reports FRESH.
        assertEquals(Arrays.asList("Track 1", "Track 2"), rows(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591409395_fd66b50a80_PlaylistManager.readStatus(host.app));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenSidewaysShowsMoreColumnsAndKeepsThemWhenAttachedAgain() throws Exception {
        // The xlarge-land qualifiers give a large screen held sideways, which must yield more than
        // two columns.
        RecyclerView list = list(start());
        int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        host.settle();
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneKeepsTheColumnCount() throws Exception {
        // With the default qualifiers the grid has two columns.
        assertEquals(2, ((GridLayoutManager) list(start()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappedTrackIsFetchedAndItsInfoShown() throws Exception {
        // Metadata is registered for the cached path before start, so it is in place when the
        // fetched file is read.
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audioplayer_1591409395_fd66b50a80 player = start();
        tap(player, 0);
        assertEquals(Arrays.asList("Track 1", "Artist", "Album", "2020", "One second of silence"), shownTrackFields());
        assertTrue(player.trackInfoReady);
        assertTrue(new File(track1).exists());
    }

    @Test
    public void unreadableTrackShowsTitleAndDescriptionOnly() throws Exception {
        // Every metadata read of track1 throws, so artist, album and year show empty while title
        // and description still come from the playlist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track1), new IllegalArgumentException());
        tap(start(), 0);
        assertEquals(Arrays.asList("Track 1", "", "", "", "One second of silence"), shownTrackFields());
    }

    @Test
    public void failedFetchShowsTheErrorToast() throws Exception {
        Audioplayer_1591409395_fd66b50a80 player = start();
        // Stopping the server after start lets the list show but makes the fetch fail, so both the
        // toast and errorMessage hold unable_to_get_track_info.
        host.stopServer();
        tap(player, 0);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(player.getString(R.string.unable_to_get_track_info), player.errorMessage);
    }

    @Test
    public void trackThatCantBeQueuedShowsTheErrorToast() throws Exception {
        Playlist playlist = new Playlist("playlist", "Broken");
        playlist.tracks.add(new AudioItem("", "No file", "", "audio/wav"));
        Audioplayer_1591409395_fd66b50a80_PlaylistManager.setLoadedPlaylist(playlist);
        // The save runs as a started playlist-manager service, which settle delivers, so start
        // reads this one-track playlist from PLAYLIST_FILENAME.
        host.app.startService(new Intent(Audioplayer_1591409395_fd66b50a80_PlaylistManager.getPackagePrefix() + "action.SAVE", null, host.app,
                Audioplayer_1591409395_fd66b50a80_PlaylistManager.class).putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_FILENAME,
                Audioplayer_1591409395_fd66b50a80.PLAYLIST_FILENAME));
        host.settle();
        Audioplayer_1591409395_fd66b50a80 player = start();
        assertEquals(Arrays.asList("No file"), rows(player));
        tap(player, 0);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(player.getString(R.string.unable_to_get_track_info), player.errorMessage);
    }

    @Test
    public void playStartsTheFetchedTrackAndAnotherTapStopsIt() throws Exception {
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms duration and no preparation delay
        // for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer's shadow as it is created, so the first entry is the player
        // started from the dialog.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        Audioplayer_1591409395_fd66b50a80 player = start();
        tap(player, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(DataSource.toDataSource(track1), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        tap(player, 1);
        // Tapping another track ends the first player in END, and the app stops AudioService,
        // which settle removes from host.services.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertNull(host.services.get(AudioService.class));
    }
}
