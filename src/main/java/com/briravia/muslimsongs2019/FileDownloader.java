/*
 * Downloads one URL per start intent to a given path on the IntentService worker thread, and
 * reports each stage as a broadcast carrying FROM_URI and TO_PATH. onStartCommand runs on the main
 * thread and intercepts CANCEL before it is queued, storing its URI in cancelledUri. fetch checks
 * that field after every read, so a cancel takes effect within one buffer. Every outcome other
 * than DOWNLOADED deletes the target file, so a failed or cancelled download leaves no partial
 * file behind.
 */
package com.briravia.muslimsongs2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread, one download at a time, and
 * broadcasts DOWNLOADING, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED. The CANCEL
 * action is taken at once on the main thread and stops the download of its FROM_URI under way.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread and read on the worker thread, hence volatile. null means no
	 * cancel is pending.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning here keeps the CANCEL intent out of the work queue. If it were queued behind
		// the download, it would only be handled after the download had ended.
		if ("com.briravia.muslimsongs2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.briravia.muslimsongs2019.extra.TO_PATH");
		// Each new download starts uncancelled, so a cancel aimed at an earlier URI no longer
		// applies.
		cancelledUri = null;
		Intent i = new Intent();
		i.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", fromUri);
		i.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", toPath);
		// DOWNLOADING goes out before the connection is opened.
		broadcast("DOWNLOADING", i);
		String result;
		try {
			result = fetch(intent, fromUri, toPath) ? "DOWNLOADED" : "CANCELLED";
		} catch (IOException e) {
			result = "ERROR";
			i.putExtra("com.briravia.muslimsongs2019.extra.ERROR_MESSAGE", e.toString());
		}
		if (!result.equals("DOWNLOADED")) {
			// Both CANCELLED and ERROR delete toPath. If the error came before the file was
			// opened, delete simply finds nothing.
			new File(toPath).delete();
		}
		// AUTOPLAY is added only for the final broadcast. The DOWNLOADING copy has already been
		// sent without it.
		i.putExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY",
				intent.getBooleanExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", false));
		broadcast(result, i);
	}

	/**
	 * Writes the body to toPath, whatever is there. Returns false when the download was cancelled.
	 */
	private boolean fetch(Intent intent, String fromUri, String toPath) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setRequestProperty("Accept", intent.getStringExtra("com.briravia.muslimsongs2019.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 200 and 206 pass, while 404 gives 4 and
			// throws. A message such as "HTTP 404 Not Found" ends up in ERROR_MESSAGE.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.briravia.muslimsongs2019.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(toPath)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The check runs after each read and before the write, so at most one
					// 8192-byte buffer is handled after a cancel. Returning leaves through
					// try-with-resources, which closes both streams before onHandleIntent deletes
					// the file.
					if (fromUri.equals(cancelledUri)) {
						return false;
					}
					out.write(buffer, 0, n);
				}
			}
			return true;
		} finally {
			// disconnect runs on success, on cancel and on exceptions alike.
			connection.disconnect();
		}
	}

	private void broadcast(String result, Intent i) {
		i.setAction("com.briravia.muslimsongs2019.FileDownloader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// A copy is sent because i is changed again after this call. The copy fixes the action and
		// extras as they were at send time.
		sendBroadcast(new Intent(i));
	}
}
