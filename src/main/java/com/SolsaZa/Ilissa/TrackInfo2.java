package com.SolsaZa.Ilissa;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo2 {
    final PlaylistParser owner;
    String album;
    String artist;
    List entries;
    String genre;
    String title;

    private TrackInfo2(PlaylistParser parser) {
        this.owner = parser;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }

    TrackInfo2(PlaylistParser parser, byte b) {
        this(parser);
    }
}
