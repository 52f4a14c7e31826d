/*
 * Per-URI view of the audio cache. It looks up status, paths and the downloaded flag, sets entry
 * values, and holds one listener for status changes; AudioCacheMap implements it and answers
 * defaults for unknown URIs.
 */
package com.SolsaZa.Ilissa;

/**
 * What the audio cache knows of each track, keyed by its URI.
 */
public interface CacheStore {
	CacheItem getItem(String fromURI);
	CacheStatus getStatus(String fromURI);
	String getFilePath(String fromURI);
	String getTempPath(String fromURI);
	String createFilePath(String fromUri);
	String getCacheDirPath();
	boolean isCached(String fromURI);
	boolean contains(String fromURI);
	void setListener(CacheListener listener);
	void setFlagged(String fromURI, boolean flag);
	void setStatus(String fromURI, CacheStatus status);
	void setProgressStatus(String fromURI, int progress, CacheStatus status);
	void setProgress(String fromURI, int progress);
	void setFilePath(String fromURI, String filePath);
}
