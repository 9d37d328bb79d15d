/*
 * A static check of the active network through ConnectivityManager.
 */
package com.briravia.muslimsongs2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected. AudioCacheService.onCreate hands it the
 * application context.
 */
public final class NetworkChecker {

	/**
	 * Static and set from outside; isAvailable needs it set first.
	 */
	static Context context;

	private NetworkChecker() {
	}

	public static boolean isAvailable() {
		NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network, as one test sets up, the result is false.
		return info != null && info.isConnected();
	}
}
