package com.SolsaZa.Ilissa;

/** Why a playlist moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
enum AdvanceReason {
    MANUAL, COMPLETED
}
