/*
 * Gives each enum constant of PlayOrder, PlaylistState, PlayerState and RepeatMode a fixed case
 * number, so that a switch uses a number that does not change when the enum's declaration order
 * does. The tables are filled once, during class initialisation.
 */
package com.SolsaZa.Ilissa;

// Maps enum ordinals to the case numbers used by switches over these enums.
final class EnumSwitchMaps {
    /**
     * Each table has one slot per enum constant, so every ordinal is a valid index. A constant
     * left unassigned keeps 0, which matches no case label, so such a switch falls to its default
     * branch.
     */
    static final int[] shuffleModeMap = new int[PlayOrder.values().length];
    static final int[] errorTypeMap;
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static {
        // Each entry has its own try, so NoSuchFieldError, raised when a constant no longer exists
        // in the enum at runtime, skips only that entry and the rest still fill.
        try {
            shuffleModeMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            shuffleModeMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        errorTypeMap = new int[PlaylistState.values().length];
        try {
            errorTypeMap[PlaylistState.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorTypeMap[PlaylistState.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorTypeMap[PlaylistState.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Whatever ordinal Paused has, its slot gets 4. If Paused were the first constant,
        // playerStateMap[0] would hold 4.
        playerStateMap = new int[PlayerState.values().length];
        try {
            playerStateMap[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateMap[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateMap[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateMap[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // The numbers within each table start at 1 and follow the order listed here, not the
        // enum's ordinals.
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
