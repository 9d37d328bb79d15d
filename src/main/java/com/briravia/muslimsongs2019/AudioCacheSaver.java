/*
 * Persists an AudioCacheMap by marshalling it into a Parcel and writing those bytes to a private
 * app file, in the format AudioCacheLoader reads back. Each start intent is handled on the
 * IntentService worker thread.
 */
package com.briravia.muslimsongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME on its worker thread,
 * then broadcasts SAVED, or ERROR when the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces any earlier content. A name containing a path separator, such as
		// "no/such.dat" in the test, makes openFileOutput throw, which is reported as ERROR.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			AudioCacheMap map = intent.getParcelableExtra("com.briravia.muslimsongs2019.extra.AUDIO_CACHE");
			// If the AUDIO_CACHE extra is missing, map is null, and the NullPointerException is
			// caught and reported as ERROR.
			map.writeToParcel(parcel, 0);
			// The file holds exactly the bytes of writeToParcel's layout, which createFromParcel
			// expects.
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent i = new Intent("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
