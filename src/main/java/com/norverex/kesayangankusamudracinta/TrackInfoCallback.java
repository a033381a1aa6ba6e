/*
 * Single-method callback through which a TrackInfo is handed to its listener.
 */
package com.norverex.kesayangankusamudracinta;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackinfo);
}
