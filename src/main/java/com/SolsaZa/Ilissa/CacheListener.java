package com.SolsaZa.Ilissa;

/**
 * Told when the cache status of a track changes.
 */
public interface CacheListener {
	void onStatusChanged(String fromURI, CacheStatus status);
}
