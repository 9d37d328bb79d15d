/*
 * Registers a receiver that prints each AudioCache broadcast, then turns each argument into an
 * explicit intent for AudioCacheService. Each intent is passed to Host.start, which settles all
 * work before the next argument is read.
 */
package com.briravia.muslimsongs2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, under Robolectric as the host: starts AudioCacheService with each action of the
 * system property "actions" in turn (ACTION or ACTION=VALUE: the FROM_URI of DOWNLOAD and DELETE,
 * the FILENAME of SAVE_CACHE and LOAD_CACHE, URI,STATUS,SIZE for SET_ITEM), each run to its end,
 * and prints every AudioCache broadcast as it comes. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final String EXTRA = "com.briravia.muslimsongs2019.extra.";

	@Test
	public void run() throws Exception {
		Host host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" ")) {
			filter.addAction("com.briravia.muslimsongs2019.AudioCache.broadcast." + name);
		}
		// An intent filter matches only when all of the intent's categories are in it, so adding
		// DEFAULT lets broadcasts carrying that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Prints the action's last segment, so "...broadcast.SAVED" gives "SAVED",
				// followed by each extra with its key prefix removed.
				StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				for (String key : intent.getExtras().keySet()) {
					line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// With the property absent the single action START is run.
		for (String argument : System.getProperty("actions", "START").trim().split("\\s+")) {
			// A limit of 2 keeps any further '=' inside the value.
			String[] words = argument.split("=", 2);
			// The explicit component is what lets Host find the service class.
			Intent intent = new Intent("com.briravia.muslimsongs2019.AudioCache.action." + words[0], null, host.app, AudioCacheService.class);
			String value = words.length > 1 ? words[1] : "";
			if (words[0].endsWith("_CACHE")) {
				intent.putExtra(EXTRA + "FILENAME", value);
			} else if (words[0].equals("SET_ITEM")) {
				// Searching from the end lets the URI hold commas. For "u,DONE,42", size is 6 and
				// status is 1, giving FROM_URI "u", STATUS "DONE" and SIZE 42.
				int size = value.lastIndexOf(','), status = value.lastIndexOf(',', size - 1);
				intent.putExtra(EXTRA + "FROM_URI", value.substring(0, status));
				intent.putExtra(EXTRA + "STATUS", value.substring(status + 1, size));
				intent.putExtra(EXTRA + "SIZE", Integer.parseInt(value.substring(size + 1)));
			} else {
				intent.putExtra(EXTRA + "FROM_URI", value);
			}
			System.out.println("> " + argument);
			// start returns only after settling, so each broadcast line prints after its "> "
			// echo.
			host.start(intent);
		}
	}
}
