/*
 * Single callback through which a track info lookup delivers its TrackInfo.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

/**
 * Receives a track info lookup's result on the main thread
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
