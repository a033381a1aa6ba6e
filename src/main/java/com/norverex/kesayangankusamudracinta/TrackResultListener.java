/*
 * Forwards a successful track lookup, together with the AudioItem it belongs to, to the player's
 * static onTrackResult handler.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * Receives the result or the error of a track lookup
 */

final class TrackResultListener implements Callbacks.ResultListener {

    private final AudioItem audioItem;
    private final Audioplayer_1591409395_fd66b50a80 player;

    TrackResultListener(Audioplayer_1591409395_fd66b50a80 audioplayer, AudioItem item) {
	    player = audioplayer;
	    audioItem = item;
    }

    @Override
    public   void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the player; any other error code is ignored
        // and nothing else changes.
        if (code == -3 || code == -1) {
            player.errorMessage = message;
        }
    }

    @Override
    public   void onResult(TrackResult trackresult) {
        Audioplayer_1591409395_fd66b50a80.onTrackResult(player, audioItem, trackresult);
    }

}
