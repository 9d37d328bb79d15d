/*
 * Turns a file written by AudioCacheSaver back into an AudioCacheMap and reports the outcome by
 * broadcast. The IntentService worker thread runs onHandleIntent once per start intent, one intent
 * at a time.
 */
package com.briravia.muslimsongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap on its worker thread, then
 * broadcasts LOADED with FILENAME and the map in AUDIO_CACHE, or ERROR with FILENAME when the file
 * is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
		Intent i = new Intent();
		String result = "LOADED";
		Parcel parcel = Parcel.obtain();
		try {
			// getFileStreamPath resolves the name inside the app's private files folder. A missing
			// file throws IOException here, which becomes ERROR.
			byte[] data = Files.readAllBytes(getFileStreamPath(filename).toPath());
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data, so it is rewound before
			// createFromParcel reads the count and the entries.
			parcel.setDataPosition(0);
			// An unknown status name makes ItemStatus.valueOf throw inside createFromParcel, and
			// that is reported as ERROR too.
			i.putExtra("com.briravia.muslimsongs2019.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		} finally {
			// The parcel came from the pool through obtain, so it is recycled on every path.
			parcel.recycle();
		}
		i.setAction("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
