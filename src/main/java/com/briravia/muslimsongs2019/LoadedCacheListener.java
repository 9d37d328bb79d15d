/*
 * Adds nothing to ServiceCacheListener except a constructor that takes the service from an
 * AudioCacheLoaderReceiver.
 */
package com.briravia.muslimsongs2019;

/**
 * The listener of a map that AudioCacheLoader loaded: its status changes go out through the
 * receiver's service, as those of the service's first map do.
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
