/*
 * Holds the service so that a bound client in the same process gets the instance itself, as the
 * test does through onBind.
 */
package com.briravia.muslimsongs2019;

import android.os.Binder;

/**
 * What onBind returns: a client in this process reaches the service through getService.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
