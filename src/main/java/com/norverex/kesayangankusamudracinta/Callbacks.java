/*
 * Holds the listener through which the player screen receives a track fetch's result path or its
 * error message and code.
 */
package com.norverex.kesayangankusamudracinta;

interface Callbacks {

    /**
     * Receives the result or the error of a track lookup.
     */
    interface ResultListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }
}
