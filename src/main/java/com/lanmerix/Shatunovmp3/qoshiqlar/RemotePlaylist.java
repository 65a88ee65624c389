/*
 * Pulls the track URLs out of playlist text: the values of PLS fileN= lines, or, for anything
 * else, every non-blank M3U line that doesn't start with #.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The entries of an M3U or PLS playlist
 */
class RemotePlaylist {
    final List<String> entries = new ArrayList<>();

    /**
     * @param text The playlist file; a PLS one starts with [playlist]
     */
    RemotePlaylist(String text) {
        boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (pls && line.toLowerCase(Locale.ROOT).matches("file\\d+=.+")) {
                entries.add(line.substring(line.indexOf('=') + 1).trim());
            } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                entries.add(line);
            }
        }
    }
}
