/*
 * Runs when track details cannot be fetched: it removes dialog 3 and shows a long toast saying the
 * track info is unavailable.
 */
package com.norverex.kesayangankusamudracinta;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audioplayer_1591409395_fd66b50a80 player;

    TrackInfoErrorRunnable(final Audioplayer_1591409395_fd66b50a80 audioplayer) {
	    player = audioplayer;
    }

    @Override
    public  void run() {
        player.removeDialog(3);
        // No track fields change.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
