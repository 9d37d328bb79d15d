/*
 * The cache operations AudioCacheMap implements: getters that leave the store unchanged, and
 * setters that add a missing entry.
 */
package com.briravia.muslimsongs2019;

/**
 * The song cache, keyed by song URI.
 */
public interface CacheStore {

	void setListener(CacheListener value);

	boolean contains(String path);

	boolean isCached(String path);

	CacheItem getItem(String path);

	ItemStatus getStatus(String path);

	void setItem(String path, int size, ItemStatus status);

	void setSize(String path, int size);

	void setStatus(String path, ItemStatus status);

	void setSaved(String path, boolean isSaved);

	String getPath(String path);

	String getFileName(String path);

	String getTempPath(String path);

	String getCacheDirPath();

	/**
	 * The first parameter is the song URI key, as in the other setters.
	 */
	void setPath(String fileName, String path);
}
