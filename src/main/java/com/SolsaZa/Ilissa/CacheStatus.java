package com.SolsaZa.Ilissa;

/**
 * The state of a track in the audio cache.
 */
public enum CacheStatus {
	/**
	 * PLAYING, STREAMING, PAUSED and STOPPED mirror player states alongside the download ones.
	 */
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
	PLAYING, STREAMING, PAUSED, STOPPED
}
