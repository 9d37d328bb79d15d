/*
 * Robolectric tests that run FileDownloader against a real HTTP server on a free loopback port,
 * counting requests per path in hits. answer serves fixed song bytes as audio/mpeg, an HTML page
 * at /page, and a 404 at /missing. It also serves a slow stream at /slow that a cancel can
 * interrupt. The tests check caching, repeat downloads, refused answers, the no-network case,
 * cancellation and deletion, through the service's broadcasts, statuses and files.
 */
package com.briravia.muslimsongs2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads, cancels and deletes songs served by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String EXTRA = "com.briravia.muslimsongs2019.extra.";
	/**
	 * The body of every normal answer; tests compare downloaded files with it byte for byte.
	 */
	private static final byte[] SONG = "ID3 song bytes".getBytes();

	private final Host host = new Host();
	/**
	 * Concurrent because server handler threads update it while the test thread reads it.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void serve() throws IOException {
		// Port 0 asks the system for a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow answer run while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::answer);
		server.start();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void stop() {
		// stop(0) closes at once, without waiting for open exchanges.
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The request is counted before answering, so it counts even if the client drops it.
		hits.merge(path, 1, Integer::sum);
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.equals("/slow")) {
				// A length of 0 selects chunked encoding, so the body can stream without a known
				// size.
				exchange.sendResponseHeaders(200, 0);
				for (int i = 0; i < 500; i++) {
					out.write(new byte[1024]);
					out.flush();
					// 500 chunks at 20 ms each take about ten seconds, which leaves time to cancel
					// mid-stream.
					Thread.sleep(20);
				}
			} else {
				// /missing gets a 404 with the song bytes as its body; /page gets a 200 with an
				// HTML content type.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, SONG.length);
				out.write(SONG);
			}
		} catch (InterruptedException | IOException e) {
			// the client went away, as a cancelled download does
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String name, String uri) {
		return new Intent("com.briravia.muslimsongs2019.AudioCache.action." + name, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void songsDownloadOnceThenComeFromTheCache() throws Exception {
		host.start(action("DOWNLOAD", url("/a.mp3")));
		host.start(action("DOWNLOAD", url("/b.mp3")));
		assertEquals(2, host.broadcasts("DOWNLOADING").size());
		assertEquals(2, host.broadcasts("DOWNLOADED").size());
		for (String song : new String[] {url("/a.mp3"), url("/b.mp3")}) {
			assertTrue(service.isCached(song));
			assertEquals(ItemStatus.DOWNLOADED, service.getStatus(song));
			// getPath gives where the file was written, and the file must hold exactly the served
			// bytes.
			assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(song)).toPath()));
		}

		// A cached song is not fetched again. The service answers ALREADY_IN_CACHE and sets READY,
		// and the server still counts one hit.
		host.start(action("DOWNLOAD", url("/a.mp3")));
		assertEquals(url("/a.mp3"), host.broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(ItemStatus.READY, service.getStatus(url("/a.mp3")));
		assertEquals(1, (int) hits.get("/a.mp3"));

		// This call with true as its second argument makes a second request, raising hits to 2,
		// which the DOWNLOAD action did not do.
		assertTrue(service.download(url("/a.mp3"), true, false));
		host.settle();
		assertEquals(2, (int) hits.get("/a.mp3"));
	}

	@Test
	public void refusedAnswersGiveErrorWithTheSongAndAMessage() throws Exception {
		// /page fails the content-type check and /missing fails the status check. Both must report
		// an ERROR that names the song and carries a message.
		for (String song : new String[] {url("/page"), url("/missing")}) {
			host.start(action("DOWNLOAD", song));
			Intent error = host.broadcasts("ERROR").get(host.broadcasts("ERROR").size() - 1);
			assertEquals(song, error.getStringExtra(EXTRA + "FILE"));
			assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
			assertEquals(ItemStatus.ERROR, service.getStatus(song));
			assertFalse(service.isCached(song));
			// The path stays known, but the file there was removed by FileDownloader or never
			// created.
			assertFalse(new File(service.getPath(song)).exists());
		}
		assertEquals(2, host.broadcasts("ERROR").size());
	}

	@Test
	public void withoutNetworkNothingStarts() {
		// Clearing the shadow's active network makes NetworkChecker.isAvailable return false.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(service.download(url("/a.mp3"), false, false));
		// download refuses before starting any service, so nothing at all is queued.
		assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
		String song = url("/slow");
		assertTrue(service.download(song, false, false));
		// Loops until the song is DOWNLOADING or ten seconds pass, so the cancel arrives
		// mid-transfer.
		for (long end = System.currentTimeMillis() + 10000;
				service.getStatus(song) != ItemStatus.DOWNLOADING && System.currentTimeMillis() < end; ) {
			host.deliver();
			Thread.sleep(10);
		}
		service.cancelDownload(song);
		host.settle();
		// The receiver relays no broadcast for a cancel; it only sets CANCELLED, while
		// FileDownloader removed the partial file.
		assertEquals(ItemStatus.CANCELLED, service.getStatus(song));
		assertFalse(new File(service.getPath(song)).exists());
		assertTrue(host.broadcasts("DOWNLOADED").isEmpty());
	}

	@Test
	public void deleteRemovesTheFileSoTheNextDownloadFetchesAgain() throws Exception {
		String song = url("/a.mp3");
		// Deleting a song that was never downloaded sends no DELETED, since its file does not
		// exist.
		host.start(action("DELETE", song));
		assertTrue(host.broadcasts("DELETED").isEmpty());

		host.start(action("DOWNLOAD", song));
		// The path is kept so the same file can be checked after the delete and after the second
		// download.
		String path = service.getPath(song);
		host.start(action("DELETE", song));
		Intent deleted = host.broadcasts("DELETED").get(0);
		assertEquals(song, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(song));
		// Deleting leaves the entry in the cache, unsaved and READY, so the song can be downloaded
		// again.
		assertEquals(ItemStatus.READY, service.getStatus(song));

		host.start(action("DOWNLOAD", song));
		// The song is no longer cached, so the second DOWNLOAD makes a second request and rewrites
		// the same path.
		assertEquals(2, (int) hits.get("/a.mp3"));
		assertTrue(new File(path).exists());
	}
}
