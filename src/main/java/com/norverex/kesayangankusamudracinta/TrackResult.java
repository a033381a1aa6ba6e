/*
 * Immutable value; the path is fixed once by the constructor.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * A fetched track: the path of its file in the cache.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}
