/*
 * Fallback for when no track details are available: it removes dialog 3, clears playback and any
 * open dialogs, then fills the player's track fields from the AudioItem's title and description,
 * leaving the rest empty. It then marks the info as ready and shows dialog 2.
 */
package com.norverex.kesayangankusamudracinta;

final class TrackInfoFallbackRunnable implements Runnable {

    private final AudioItem audioItem;
    private final Audioplayer_1591409395_fd66b50a80 player;

    TrackInfoFallbackRunnable(final Audioplayer_1591409395_fd66b50a80 audioplayer, final AudioItem item) {
      player = audioplayer;
      audioItem = item;
    }

    @Override
    public   void run() {
        player.removeDialog(3);
        Audioplayer_1591409395_fd66b50a80.clearPlayback(player);
        Audioplayer_1591409395_fd66b50a80.dismissDialogs(player);
        player.trackTitle = audioItem.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = audioItem.description;
        Audioplayer_1591409395_fd66b50a80.updateTrackFields(player);
        // The ready flag is set only after the fields have been written and updated on screen,
        // just before dialog 2 opens.
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
