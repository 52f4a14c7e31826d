/*
 * Mutable holder for one parsed playlist: its owning parser, the title, artist, album and genre
 * text, and a list of entries.
 */
package com.SolsaZa.Ilissa;

import java.util.ArrayList;
import java.util.List;

final class ParsedPlaylist {
    final PlaylistParser owner;
    String album;
    String artist;
    List entries;
    String genre;
    String title;

    /**
     * The strings start empty rather than null, and entries starts as an empty list, so readers
     * and appenders need no null checks.
     */
    private ParsedPlaylist(PlaylistParser parser) {
        this.owner = parser;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }

    /**
     * The package-private route to construction; it delegates to the private constructor.
     */
    ParsedPlaylist(PlaylistParser parser, byte b) {
        this(parser);
    }
}
