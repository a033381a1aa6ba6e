/*
 * Keeps one MediaPlayer per service instance and a static reference to the instance that is
 * playing, so the static playlist hooks can stop playback from anywhere. Each start command
 * releases any previous player and plays the new path, stopping the service on failure. onDestroy
 * releases the player and clears the reference. The hooks share the class lock and compare
 * playlist ids to decide whether to stop.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the track file whose path its start intent carries in EXTRA_FILE; stopService ends it.
 * The track belongs to the current playlist, the one loaded last: loading a playlist with
 * another id, or expanding the current one, stops it.
 */
public class AudioService extends Service {
    static final String EXTRA_FILE = "com.norverex.kesayangankusamudracinta.AudioService.extra.FILE";
    /**
     * The last playlist given to onPlaylistLoaded; null until then, and a null argument also
     * stores null.
     */
    private static Playlist currentPlaylist;
    /**
     * Written in onStartCommand and onDestroy and read by stopTrack; volatile makes the latest
     * value visible to whichever thread calls the hooks.
     */
    private static volatile AudioService playing;
    private MediaPlayer mediaPlayer;

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        // Example: current id A and new id B stops the track; the same id A keeps it playing; null
        // on either side never stops it.
        if (null != currentPlaylist && null != playlist && !TextUtils.equals(currentPlaylist.id, playlist.id)) {
            stopTrack();
        }
        currentPlaylist = playlist;
    }

    static synchronized void onPlaylistExpanded(Playlist playlist) {
        // The expanded playlist's tracks replace the ones the track came from.
        if (null != currentPlaylist && null != playlist && TextUtils.equals(currentPlaylist.id, playlist.id)) {
            stopTrack();
        }
    }

    private static void stopTrack() {
        // Read once into a local so an onDestroy that clears the field can't make it null between
        // the check and the call.
        AudioService service = playing;
        if (null != service) {
            service.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start on a running service replaces the track, so the old player is released
        // first.
        releasePlayer();
        playing = this;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(intent.getStringExtra(EXTRA_FILE));
            // prepare is synchronous and blocks the main thread, where onStartCommand runs, until
            // the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Stopping leads to onDestroy, which releases the half-set-up player and clears
            // playing.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        playing = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void releasePlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
