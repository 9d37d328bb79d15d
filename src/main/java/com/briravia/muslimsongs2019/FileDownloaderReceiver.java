/*
 * Applies FileDownloader broadcasts to the service's cache on the main thread, and relays
 * DOWNLOADING, DOWNLOADED and ERROR through the service's own broadcast methods. Each change goes
 * through cache.setStatus, so the cache's listener also sends a STATUS_CHANGE for it.
 * service.cache is read anew on every broadcast, so the receiver follows a map swapped in by a
 * load.
 */
package com.briravia.muslimsongs2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into item statuses. Broadcasts for URIs not in the cache are
 * ignored. The receiver is registered while the service lives, and onDestroy unregisters it before
 * setting cache to null.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	/**
	 * Only its cache field and broadcast methods are used, read fresh on every broadcast.
	 */
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		// This is not chained with the branches below, but the actions differ, so at most one
		// branch runs per broadcast.
		if ("com.briravia.muslimsongs2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			
			String uri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			// Every branch ignores a null or empty URI.
			if (uri != null && uri.length() > 0) {
				// The contains check matters because setStatus would otherwise add an entry for a
				// URI the cache never had.
				if (service.cache.contains(uri)) {
					String fileName = intent.getStringExtra("com.briravia.muslimsongs2019.extra.TO_PATH");
					// A repeated DOWNLOADING status sends no new STATUS_CHANGE, since setStatus
					// ignores an unchanged status, but broadcastDownloading is still sent.
					service.cache.setStatus(uri, ItemStatus.DOWNLOADING);
					service.broadcastDownloading(uri, fileName);
				}
			}
			
		}
		
		if ("com.briravia.muslimsongs2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			
			String uri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (service.cache.contains(uri)) {
					String fileName = intent.getStringExtra("com.briravia.muslimsongs2019.extra.TO_PATH");
					// The item is marked saved before its status becomes DOWNLOADED, and the
					// AUTOPLAY extra is passed through unchanged.
					service.cache.setSaved(uri, true);
					service.cache.setStatus(uri, ItemStatus.DOWNLOADED);
	                // A missing AUTOPLAY extra reads as false.
	                boolean autoPlay = intent.getBooleanExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", false);
	                service.broadcastDownloaded(uri, fileName, autoPlay);
				}
			}
			
		} else if ("com.briravia.muslimsongs2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
			
			String uri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (service.cache.contains(uri)) {
					// Cancellation only updates the status; no broadcast is relayed.
					service.cache.setStatus(uri, ItemStatus.CANCELLED);
				}
			}
			
		} else if ("com.briravia.muslimsongs2019.FileDownloader.broadcast.ERROR".equals(action)) {
			
			String uri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (service.cache.contains(uri)) {
					// An ERROR from FileDownloader always carries an exception's toString, which
					// includes the class name and is never empty. So the downloader's own errors
					// take the broadcastErrorMessage branch.
					service.cache.setStatus(uri, ItemStatus.ERROR);
					String message = intent.getStringExtra("com.briravia.muslimsongs2019.extra.ERROR_MESSAGE");
					// A non-empty message goes out through broadcastErrorMessage, with the URI in
					// FILE. Otherwise the generic ERROR with an empty FILE is sent.
					if (message != null && message.length() > 0) {
						service.broadcastErrorMessage(uri, message);
					} else {
						service.broadcastError();
					}
				}
			}
			
		}
	}

}
