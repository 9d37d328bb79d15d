/*
 * Holds the song URI and file path of one delete request, and applies the result of
 * FileExistsTask's check to the service on the main thread.
 */
package com.briravia.muslimsongs2019;

import java.io.File;

/**
 * Ends deleteItem once FileExistsTask has checked the song's file: the file is deleted, the entry
 * marked unsaved and READY, and DELETED is broadcast. A file already gone only updates the entry,
 * as deleteItem does itself; a file that cannot be deleted leaves the entry as it is.
 */
public class CacheCheckCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String fileName;

	public CacheCheckCallback(AudioCacheService service, String fromUri, String fileName) {
		this.service = service;
		this.fromUri = fromUri;
		this.fileName = fileName;
	}

	public void onChecked(boolean exists) {
		// The || runs delete only when exists is true, so a missing file is never touched.
		if (!exists || new File(fileName).delete()) {
			service.setSaved(fromUri, false);
			service.setStatus(fromUri, ItemStatus.READY);
			// DELETED is sent only for a file that was really removed. A DELETE before any
			// download therefore sends no DELETED.
			if (exists) {
				service.broadcastDeleted(fromUri, fileName);
			}
		}
	}
}
