/*
 * Holds one playlist entry; only url may change, which happens when a remote playlist is resolved.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

/**
 * One track of a playlist
 */
public class AudioItem {
    // Where the track is fetched from; a remote playlist's first entry replaces it
    String url;

    final String title;

    final String description;

    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
