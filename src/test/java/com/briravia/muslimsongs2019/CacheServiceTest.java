/*
 * Robolectric tests that drive AudioCacheService through start intents, a bound client and direct
 * calls, then check its broadcasts and cache state. Each test gets a fresh Host for the app and
 * service. restart destroys the service and builds a new Host, so a test can see what survives in
 * saved files. The tests cover receiver registration, item setters and STATUS_CHANGE, saving and
 * loading the cache, file errors, and the save-then-load sequence of requestLoad.
 */
package com.briravia.muslimsongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	/**
	 * The prefix of every extra key, so a test can write EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.briravia.muslimsongs2019.extra.";
	/**
	 * Used only as a cache key; no request is made to this URI.
	 */
	private static final String SONG = "http://127.0.0.1/a.mp3";

	private Host host = new Host();

	private Intent action(String name) {
		// An explicit intent to AudioCacheService carrying an action of the AudioCache.action
		// family.
		return new Intent("com.briravia.muslimsongs2019.AudioCache.action." + name, null, host.app, AudioCacheService.class);
	}

	private AudioCacheService service() {
		return host.service(AudioCacheService.class);
	}

	/** A new host and so a new service, as after the app was restarted. */
	private AudioCacheService restart() {
		// onDestroy runs first, so the old service saves back to its loaded file and unregisters
		// its receivers before the new Host replaces it.
		service().onDestroy();
		host = new Host();
		return service();
	}

	@Test
	public void startRegistersReceiversAndDestroyLeavesNeutralValues() throws Exception {
		host.start(action("START"));
		AudioCacheService service = service();
		assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
		assertFalse(service.contains(SONG));

		service.setItem(SONG, 5, ItemStatus.READY);
		// After onDestroy the service must still answer with neutral values: nothing contained,
		// status NONE, and an empty path and temp path.
		service.onDestroy();
		assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
		assertFalse(service.contains(SONG));
		assertEquals(ItemStatus.NONE, service.getStatus(SONG));
		assertEquals("", service.getItem(SONG).path);
		assertEquals("", service.getTempPath(SONG));
	}

	@Test
	public void boundClientSetsAndReadsItemsAndStatusChangesAreBroadcast() throws Exception {
		// onBind returns a ServiceBinder, so a client in the same process gets the service object
		// and calls it directly.
		AudioCacheService service = ((ServiceBinder) service().onBind(action("START"))).getService();
		service.setItem(SONG, 42, ItemStatus.READY);
		// Setting READY a second time changes nothing, so exactly one STATUS_CHANGE is expected.
		service.setStatus(SONG, ItemStatus.READY);
		assertEquals(42, service.getItem(SONG).size);
		assertEquals(ItemStatus.READY, service.getStatus(SONG));
		assertEquals(1, host.broadcasts("STATUS_CHANGE").size());
		Intent change = host.broadcasts("STATUS_CHANGE").get(0);
		assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));

		// SET_ITEM carries the status as the enum name and the size as an int extra. The setter
		// creates item "b".
		host.start(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "b").putExtra(EXTRA + "STATUS", "ERROR").putExtra(EXTRA + "SIZE", 7));
		assertEquals(7, service.getItem("b").size);
		assertEquals(ItemStatus.ERROR, service.getStatus("b"));
		// The temp path sits under the cache folder, named by the encoded URI.
		assertTrue(service.getTempPath("b").startsWith(service.getCacheDirPath()));
	}

	@Test
	public void savedCacheLoadsBackUnderTheDefaultName() throws Exception {
		AudioCacheService service = service();
		service.setItem(SONG, 42, ItemStatus.DOWNLOADED);
		service.setPath(SONG, "/songs/a.mp3");
		service.setSaved(SONG, true);
		// SAVE_CACHE without a FILENAME extra uses the default name checked below.
		host.start(action("SAVE_CACHE"));
		assertEquals("com.briravia.muslimsongs2019_cache.dat", host.broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

		// After restart, LOAD_CACHE must restore every parcelled field: path, size, status and
		// saved.
		service = restart();
		host.start(action("LOAD_CACHE"));
		assertEquals(1, host.broadcasts("LOADED").size());
		CacheItem item = service.getItem(SONG);
		assertEquals("/songs/a.mp3", item.path);
		assertEquals(42, item.size);
		assertEquals(ItemStatus.DOWNLOADED, item.status);
		assertTrue(service.isCached(SONG));
	}

	@Test
	public void missingOrUnwritableFilesGiveError() throws Exception {
		// The missing file makes the loader's read fail, and the name with a slash makes
		// openFileOutput refuse it. Each gives one ERROR.
		host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "no/such.dat"));
		assertEquals(2, host.broadcasts("ERROR").size());
		assertTrue(host.broadcasts("SAVED").isEmpty());
		assertTrue(host.broadcasts("LOADED").isEmpty());
	}

	@Test
	public void requestLoadSavesTheCurrentFileThenLoadsTheOther() throws Exception {
		AudioCacheService service = service();
		// x is written to both a.dat and b.dat, so either file starts with x.
		service.setItem("x", 1, ItemStatus.READY);
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.dat"));
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "b.dat"));
		// No file is loaded yet, so no save comes before this load. The next SAVED, at index 2,
		// comes from the second requestLoad.
		service.requestLoad("a.dat");
		host.settle();
		assertEquals("a.dat", host.broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

		service.setItem("y", 2, ItemStatus.READY);
		// y is the second STATUS_CHANGE after x, which shows that the loaded map got its listener.
		assertEquals("y", host.broadcasts("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
		// a.dat is loaded, so requestLoad saves it, with y, before loading b.dat, which holds only
		// x.
		service.requestLoad("b.dat");
		host.settle();
		assertEquals("a.dat", host.broadcasts("SAVED").get(2).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("b.dat", host.broadcasts("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
		// b.dat was saved before y existed, so the map now has x but not y.
		assertTrue(service.contains("x"));
		assertFalse(service.contains("y"));

		service.setItem("z", 3, ItemStatus.READY);
		// z exists only in the map loaded from b.dat; restart's onDestroy saves it back to b.dat.
		service = restart();
		host.settle();
		service.requestLoad("b.dat");
		host.settle();
		// Finding z in the new service shows that onDestroy wrote to the loaded file.
		assertTrue(service.contains("z"));
	}
}
