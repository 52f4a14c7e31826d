package com.SolsaZa.Ilissa;

/**
 * The state of a track in the audio cache (the screens call it CacheState).
 */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
	PLAYING, STREAMING, PAUSED, STOPPED
}
