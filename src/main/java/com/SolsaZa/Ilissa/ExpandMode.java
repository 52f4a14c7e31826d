package com.SolsaZa.Ilissa;

/** Whether building a playlist expands its expandable tracks (feeds, m3u/pls) into their entries. */
enum ExpandMode {
    /**
     * AUTOMATIC expands on build; NONE keeps each expandable track as a single entry.
     */
    NONE, AUTOMATIC
}
