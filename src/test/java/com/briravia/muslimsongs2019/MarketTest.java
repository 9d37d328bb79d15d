/*
 * Checks which store link Market42135 and Market42136 open through runIntent. It covers the
 * default market scheme, the web fallback when only a browser resolves, and the Amazon and Samsung
 * manufacturer cases. Each result is read from the next activity Robolectric recorded as started.
 */
package com.briravia.muslimsongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * The shared tail of the market and web links for this app's listing.
	 */
	private static final String APP = "details?id=com.briravia.muslimsongs2019";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call takes one recorded activity start and returns its data URI, or null if no activity
	 * was started.
	 */
	private String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void playOpensTheMarketLinkOfEachReference() {
		new Market42135().runIntent(app);
		assertEquals("market://" + APP, opened());
		new Market42136().runIntent(app);
		assertEquals("market://developer?id=Briravia", opened());
	}

	@Test
	public void playWithoutAStoreAppOpensTheWebLink() {
		String web = "http://play.google.com/store/apps/" + APP;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With this set, an intent that no activity resolves is not started. Only the registered
		// browser can resolve the web link, so the expected start is the fallback.
		shadowOf(app).checkActivities(true);
		new Market42135().runIntent(app);
		assertEquals(web, opened());
	}

	@Test
	public void amazonOpensItsAppLinkOrShowsAToast() {
		ShadowBuild.setManufacturer("Amazon");
		new Market42135().runIntent(app);
		assertEquals("amzn://apps/android?p=com.briravia.muslimsongs2019", opened());
		new Market42136().runIntent(app);
		// No activity is expected for the second reference on Amazon, and the toast below is the
		// only visible result.
		assertNull(opened());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void samsungOpensTheGalaxyStoreLinkOrNothing() {
		ShadowBuild.setManufacturer("samsung");
		new Market42135().runIntent(app);
		assertEquals("https://galaxystore.samsung.com/detail/com.briravia.muslimsongs2019", opened());
		new Market42136().runIntent(app);
		assertNull(opened());
		// On Samsung the second reference fails silently, with no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
