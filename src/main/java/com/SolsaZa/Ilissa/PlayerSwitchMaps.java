/*
 * Holds four int arrays indexed by enum ordinal, mapping the listed constants of PlayOrder,
 * PlaylistState, PlayerState and RepeatMode to numbers from 1 upward in the order they are stored.
 * The PlayOrder table's field initializer runs first, then the static block, and both run once at
 * class initialization, so every table is complete before another class reads these fields.
 */
package com.SolsaZa.Ilissa;

final class PlayerSwitchMaps {

	/**
	 * Sized from PlayOrder.values(), so a PlayOrder ordinal indexes it: SEQUENTIAL gives 1 and
	 * SHUFFLE gives 2.
	 */
	static final int[] $SwitchMap$com$SolsaZa$Ilissa$PlaybackOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$SolsaZa$Ilissa$PlaylistResult;
	static final int[] $SwitchMap$com$SolsaZa$Ilissa$PlayerState;
	static final int[] $SwitchMap$com$SolsaZa$Ilissa$RepeatMode;

	static {
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Built from PlaylistState. Only ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING are set,
		// so any other constant reads as 0.
		$SwitchMap$com$SolsaZa$Ilissa$PlaylistResult = new int[PlaylistState.values().length];
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlaylistResult[PlaylistState.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlaylistResult[PlaylistState.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlaylistResult[PlaylistState.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// For example, PlayerState.Paused.ordinal() indexes the slot set to 4, and Preparing's
		// slot holds 1. If a constant is absent at run time, its NoSuchFieldError is caught and
		// that slot is left at 0.
		$SwitchMap$com$SolsaZa$Ilissa$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// RepeatMode gets 1 for OFF, 2 for ONE_TRACK and 3 for ALL_TRACKS. Each store is again
		// guarded separately, so one missing constant does not stop the others.
		$SwitchMap$com$SolsaZa$Ilissa$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$SolsaZa$Ilissa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$SolsaZa$Ilissa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}

}
