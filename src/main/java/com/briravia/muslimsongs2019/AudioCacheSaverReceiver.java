/*
 * Applies AudioCacheSaver broadcasts on the main thread to the shared AudioCacheService, and is
 * where a load waiting on a save gets started. All three branches follow the same steps. Each
 * checks that the broadcast's file is savingFile, relays the outcome, and clears saving and
 * savingFile. It then passes pendingLoadFile to loadCache and empties it.
 */
package com.briravia.muslimsongs2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioCacheSaver results for the file in savingFile. SAVED, CANCELLED and ERROR all end
 * the save and then start the load queued by requestLoad, so a failed or cancelled save does not
 * block that load.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

	/**
	 * The service whose saving, savingFile and pendingLoadFile fields this receiver updates.
	 */
	final AudioCacheService service;
	public AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if ("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.savingFile)) {
				// Example: calling requestLoad("b.dat") while a.dat is loaded saves a.dat first.
				// This SAVED broadcast for a.dat then starts the queued load of b.dat.
				service.broadcastSaved(filename);
                service.saving = false;
				service.savingFile = "";
				// A queue that was never set is null; an empty string means nothing is queued.
				if (service.pendingLoadFile != null
						&& service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					// The queue is cleared here even when loadCache skipped the file because it is
					// already loading, so it is never started twice.
					service.pendingLoadFile = "";
				}
			}
			
		} else if ("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
                    && filename.equals(service.savingFile)) {
                // A cancelled save still hands over the queued load, so the current map is
                // replaced even though its file was not written.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null
						&& service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
			
		} else if ("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.savingFile)) {
				// Unlike broadcastSaved and broadcastCancelled, broadcastError carries no file
				// name.
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingLoadFile != null
						&& service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
			
		}
	}	
}
