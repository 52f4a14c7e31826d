package com.SolsaZa.Ilissa;

/** Order in which a playlist plays its tracks. */
enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
