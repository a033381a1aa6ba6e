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
        // A duration of 1 equals Toast.LENGTH_LONG. No track fields change.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
