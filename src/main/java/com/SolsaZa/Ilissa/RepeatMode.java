package com.SolsaZa.Ilissa;

/** What a playlist does at the end of a track or of the list. */
enum RepeatMode {
    /**
     * Kept per playlist; the tests read it back from a reopened screen.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
