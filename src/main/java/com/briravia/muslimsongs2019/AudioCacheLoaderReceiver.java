/*
 * Applies AudioCacheLoader broadcasts on the main thread to the AudioCacheService it was built
 * with. Only LOADED changes the cache: the new map is swapped in and given a listener. Every
 * accepted result, whatever its kind, ends by clearing the service's loading flag and loadingFile,
 * after the service has sent its own broadcast.
 */
package com.briravia.muslimsongs2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioCacheLoader results. Only a broadcast whose FILENAME equals loadingFile is acted
 * on; any other is stale and ignored.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	/**
	 * The service whose loading fields this receiver reads and writes. LoadedCacheListener also
	 * takes the service from this field.
	 */
	final AudioCacheService service;
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if ("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				// The loaded map replaces the service cache, and its name becomes loadedFile, the
				// file that requestLoad and onDestroy save back to.
				service.loadedFile = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.briravia.muslimsongs2019.extra.AUDIO_CACHE");
				// When the loaded file was also the queued one, the queue is emptied, so
				// AudioCacheSaverReceiver does not load it again when a save ends.
				if (filename.equals(service.pendingLoadFile)) {
					service.pendingLoadFile = "";
				}
				// The received map needs a listener of its own before the LOADED broadcast goes
				// out.
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				// Once loadingFile is "", a repeated broadcast for the same non-empty file no
				// longer matches and is ignored.
				service.loadingFile = "";
			}
			
		} else if ("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				// CANCELLED and ERROR leave the current cache and loadedFile untouched. Only the
				// in-flight markers are cleared.
				service.broadcastCancelled(filename);
                service.loading = false;
				service.loadingFile = "";
			}			
			
		} else if ("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				// broadcastError takes no file name, so the relayed error does not say which file
				// failed.
				service.broadcastError();
                service.loading = false;
				service.loadingFile = "";
			}			
			
		}
	}
	
}
