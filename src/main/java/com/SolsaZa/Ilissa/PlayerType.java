package com.SolsaZa.Ilissa;

/** How remote tracks are played. */
enum PlayerType {
    STREAM
}
