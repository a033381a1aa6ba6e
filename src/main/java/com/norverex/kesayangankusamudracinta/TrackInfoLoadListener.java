/*
 * Callback that takes the outcome of a track info lookup and fills the player's track fields.
 * Title and description always come from the AudioItem; artist, album and year come from the
 * TrackInfo. It then marks the info as ready, dismisses open dialogs and shows dialog 2.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * Receives the loaded TrackInfo, or null if there is none
 */

final class TrackInfoLoadListener implements TrackInfoCallback {

    private final AudioItem audioItem;
    private final Audioplayer_1591409395_fd66b50a80 player;

    TrackInfoLoadListener(Audioplayer_1591409395_fd66b50a80 audioplayer, AudioItem item) {
	    player = audioplayer;
      audioItem = item;
    }

    @Override
    public   void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer_1591409395_fd66b50a80.clearPlayback(player);
        player.trackTitle = audioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, the
        // same result the fallback runnable gives.
        if (trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackYear = trackinfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackDescription = audioItem.description;
        Audioplayer_1591409395_fd66b50a80.updateTrackFields(player);
        player.trackInfoReady = true;
        Audioplayer_1591409395_fd66b50a80.dismissDialogs(player);
        player.showDialog(2);
    }

}
