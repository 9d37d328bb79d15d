/*
 * A plain mutable record whose public fields AudioCacheMap reads, writes and parcels directly.
 */
package com.briravia.muslimsongs2019;

/**
 * One song's entry: the path of its file, its size, its status and whether its file is saved.
 */
public class CacheItem {

	/**
	 * Starts as "", so getPath never returns null for an unknown song.
	 */
	public String path = "";
	public int size;
	public ItemStatus status = ItemStatus.NONE;
	public boolean saved;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
