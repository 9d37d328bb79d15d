/*
 * Bridges AudioCacheMap status changes to AudioCacheService broadcasts. LoadedCacheListener reuses
 * it unchanged.
 */
package com.briravia.muslimsongs2019;

/**
 * Sends each status change of the service's cache as a STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String path, ItemStatus status) {
		// Called only when setStatus sees a different status.
		service.broadcastStatusChange(path, status);
	}
}
