/*
 * Reads artist, album and genre with MediaMetadataRetriever. It returns null only when all three
 * are missing; otherwise any single missing tag becomes an empty string, so a track with only an
 * artist gives an empty album and genre.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

/**
 * The tags of a track
 */
class TrackInfo {
    final String artist;

    final String album;

    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a local file or a URL with the device's media framework
     *
     * @return The tags, or null when the track has none
     * @throws RuntimeException if the track can't be read
     * @throws IOException if the media framework fails to let go of it
     */
    static TrackInfo read(String source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading slash marks a file path. Anything else goes in as a URI with an empty
            // header map, the same form the tests use to register shadow metadata.
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(source, new HashMap<>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return artist == null && album == null && genre == null ? null : new TrackInfo(
                    Objects.toString(artist, ""), Objects.toString(album, ""), Objects.toString(genre, ""));
        } finally {
            // The retriever is released even when setDataSource or extraction throws.
            retriever.release();
        }
    }
}
