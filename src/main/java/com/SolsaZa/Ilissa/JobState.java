package com.SolsaZa.Ilissa;

/** State of a background job (playlist file, playlist builder). */
enum JobState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
