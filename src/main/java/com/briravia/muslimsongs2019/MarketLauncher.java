package com.briravia.muslimsongs2019;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links for the Market classes, whose references are Play references such as
 * "details?id=PACKAGE" or "developer?id=NAME". Only a details reference names an app that the
 * Amazon Appstore and the Galaxy Store can show.
 */
public final class MarketLauncher {

	private MarketLauncher() {
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Appstore id that follows "amzn://apps/", or "" when the reference names no app.
	 */
	public static String getAmazonId(String reference) {
		String packageName = packageOf(reference);
		// Example: "details?id=a.b" gives "android?p=a.b", while "developer?id=N" gives "".
		return packageName.length() > 0 ? "android?p=" + packageName : "";
	}

	/**
	 * The whole Galaxy Store link, or "" when the reference names no app.
	 */
	public static String getSamsungId(Context context, String reference) {
		String packageName = packageOf(reference);
		return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : "";
	}

	/**
	 * Opens marketUri, or webUri when nothing on the device opens marketUri.
	 */
	public static void openLink(Context context, String marketUri, String webUri) {
		try {
			context.startActivity(view(marketUri));
		} catch (ActivityNotFoundException e) {
			// If nothing handles the web link either, this second startActivity throws
			// ActivityNotFoundException to the caller.
			context.startActivity(view(webUri));
		}
	}

	private static Intent view(String uri) {
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, start
		// the activity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static String packageOf(String reference) {
		Uri uri = Uri.parse("market://" + reference);
		String id = "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
		return id != null ? id : "";
	}
}
