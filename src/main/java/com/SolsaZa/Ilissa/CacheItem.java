package com.SolsaZa.Ilissa;

/**
 * One track of the audio cache: its status, progress, downloaded flag and file path.
 */
public final class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean flagged;
	String filePath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isCached() {
		return flagged;
	}

	public CacheStatus getCacheState() {
		return status;
	}
}
