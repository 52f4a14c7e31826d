package com.SolsaZa.Ilissa;

/** State of the audio player. */
enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
