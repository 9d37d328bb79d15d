/*
 * A one-method callback that AudioCacheMap.setStatus calls only when the status really changes.
 */
package com.briravia.muslimsongs2019;

/**
 * Told by a CacheStore when an item's status changes.
 */
public interface CacheListener {

	void onStatusChange(String path, ItemStatus status);
}
