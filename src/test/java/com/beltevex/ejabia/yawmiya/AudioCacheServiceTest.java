/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer, driving it by bound
 * calls and started intents and watching its local broadcasts. host.waitFor keeps delivering
 * started intents and running the main looper until a condition holds. The server sends a
 * SIZE-byte body built from each path, answers 404 for /missing paths and labels .html paths as
 * text/html. For /slow/ paths it stalls halfway until the slow latch is released, so a test can
 * act while a download runs. requests counts the fetches of each path.
 */
package com.beltevex.ejabia.yawmiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download cache, run from its intents and its bound calls as the app makes them, against an
 * HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.beltevex.ejabia.yawmiya.AudioCache.action.";
	private static final String BROADCAST = "com.beltevex.ejabia.yawmiya.AudioCache.broadcast.";
	private static final String EXTRA = "com.beltevex.ejabia.yawmiya.extra.";
	/**
	 * This is the body length of every 200 reply, sent as Content-Length, so it is also the
	 * progress maximum a notification must show.
	 */
	private static final int SIZE = 100000;

	/**
	 * Concurrent because server pool threads write it while the test thread reads it.
	 */
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	/** Holds the body of /slow/ paths after its first bytes until released. */
	private final CountDownLatch slow = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	private AndroidHost host;
	private AudioCacheService service;
	private List<Intent> events;

	@Before
	public void setUp() throws Exception {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			this.requests.merge(path, 1, Integer::sum);
			final boolean html = path.endsWith(".html");
			// HTML carries a charset parameter, so refusing it depends on comparing the media type
			// alone.
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// The full length is declared before the stall, so the client knows the total while it
			// waits for the second half.
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream body = exchange.getResponseBody()) {
				// The first 50000 bytes are flushed so the client can receive them and report
				// progress before a /slow/ handler blocks.
				body.write(body(path), 0, SIZE / 2);
				body.flush();
				if (path.startsWith("/slow/")) {
					// Waits at most 20 s; tearDown also releases the latch, so no handler thread
					// stays blocked after a test.
					this.slow.await(20, TimeUnit.SECONDS);
				}
				body.write(body(path), SIZE / 2, SIZE / 2);
			} catch (final Exception e) {
				// The client went away: a cancelled download.
			}
		});
		// A thread pool lets a stalled /slow/ handler run beside other requests, whereas the
		// default executor handles them one at a time on a single thread.
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.start();
		this.app = RuntimeEnvironment.getApplication();
		// Created before the service so the process-wide state it resets is clean when the service
		// is made.
		this.host = new AndroidHost();
		this.service = this.host.service(AudioCacheService.class);
		// Each broadcast with these actions is appended to events in arrival order, for await()
		// and count() to read.
		this.events = this.host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "CANCELLED", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
	}

	@After
	public void tearDown() {
		this.slow.countDown();
		this.server.stop(0);
	}

	private static byte[] body(final String path) {
		final byte[] body = new byte[SIZE];
		for (int i = 0; i < SIZE; i++) {
			// Bytes depend on the path's length, so paths of different lengths give different
			// bodies; for "/a.mp3", byte 1 is 31 + 6 = 37.
			body[i] = (byte) (i * 31 + path.length());
		}
		return body;
	}

	private String url(final String path) {
		return "http://localhost:" + this.server.getAddress().getPort() + path;
	}

	/** Waits for the next broadcast of that name after those already seen; returns it. */
	private Intent await(final String broadcast) {
		// Counting first means a broadcast received before this call cannot satisfy the wait.
		final int seen = count(broadcast);
		this.host.waitFor(() -> count(broadcast) > seen);
		Intent last = null;
		for (final Intent intent : this.events) {
			// Keeps the last match in order, which after the wait is one received during it.
			last = intent.getAction().equals(BROADCAST + broadcast) ? intent : last;
		}
		return last;
	}

	private int count(final String broadcast) {
		int count = 0;
		for (final Intent intent : this.events) {
			count += intent.getAction().equals(BROADCAST + broadcast) ? 1 : 0;
		}
		return count;
	}

	private void download(final String url) {
		assertTrue(this.service.downloadFile(url));
		await("DOWNLOADED");
	}

	@Test
	public void downloadsWithProgressAndAutoplayThenServesTheCachedCopy() throws Exception {
		this.service.setCurrentFilename("cache");
		final PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Started as an intent rather than through downloadFile, to cover the DOWNLOAD action with
		// its autoplay extras.
		final Intent start = new Intent(ACTION + "DOWNLOAD", null, this.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url("/slow/one.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		this.app.startService(start);
		final NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Passes once a notification shows progress above zero with maximum SIZE, while the stall
		// keeps the download running. A wrong maximum ends in a timeout, not an assertion.
		this.host.waitFor(() -> {
			for (final Notification notification : shadowOf(notifications).getAllNotifications()) {
				if (notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
					return notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SIZE;
				}
			}
			return false;
		});
		this.slow.countDown();
		assertEquals(url("/slow/one.mp3"), await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		download(url("/audio/two.mp3"));

		assertArrayEquals(body("/slow/one.mp3"), Files.readAllBytes(new File(this.service.getFilePath(url("/slow/one.mp3"))).toPath()));
		assertArrayEquals(body("/audio/two.mp3"), Files.readAllBytes(new File(this.service.getFilePath(url("/audio/two.mp3"))).toPath()));
		assertEquals("two.mp3", this.service.getFileName(url("/audio/two.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(url("/audio/two.mp3")).status);
		// The broadcast from the autoplay PendingIntent is expected first among app-wide
		// broadcasts; the second download sets no autoplay.
		assertEquals("test.AUTOPLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());

		// Asking again for a cached URL gives ALREADY_IN_CACHE with its path, stops the foreground
		// state and makes no second request.
		assertTrue(this.service.downloadFile(url("/audio/two.mp3")));
		final Intent cached = await("ALREADY_IN_CACHE");
		assertEquals(this.service.getFilePath(url("/audio/two.mp3")), cached.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(this.service).isForegroundStopped());
		assertEquals(1, (int) this.requests.get("/audio/two.mp3"));
	}

	@Test
	public void aRefusedTypeOrAnHttpErrorEndsInErrorWithNoFile() {
		this.service.setCurrentFilename("cache");
		for (final String path : new String[] { "/page.html", "/missing.mp3" }) {
			assertTrue(this.service.downloadFile(url(path)));
			this.host.waitFor(() -> this.service.getItem(url(path)).status == CacheItem.Status.ERROR);
			// One more pass so that broadcasts still pending after the status change reach events
			// before the check.
			this.host.deliver();
			// The FILE extra must hold the cause: the refused type for the page, the status for
			// the 404.
			final String message = path.endsWith(".html") ? "text/html" : "HTTP 404";
			assertTrue(this.events.stream().anyMatch(event -> event.getAction().equals(BROADCAST + "ERROR")
					&& event.getStringExtra(EXTRA + "FILE").contains(message)));
			assertFalse(new File(this.service.getFilePath(url(path))).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndDropsAQueuedOne() {
		this.service.setCurrentFilename("cache");
		final String running = url("/slow/long.mp3");
		final String queued = url("/audio/queued.mp3");
		this.service.downloadFile(running);
		// Queued behind the stalled one; the test expects it never to reach the server.
		this.service.downloadFile(queued);
		this.host.waitFor(() -> this.service.getItem(running).status == CacheItem.Status.DOWNLOADING);
		this.service.cancelDownload(queued);
		this.host.waitFor(() -> this.service.getItem(queued).status == CacheItem.Status.CANCELLED);
		// Cancelled while its read is stalled at the halfway point.
		this.service.cancelDownload(running);
		// The downloader sees the cancel after its next read, so the server sends the rest.
		this.host.deliver();
		// Releasing the stall lets the blocked read return, after which the downloader can see the
		// cancel.
		this.slow.countDown();
		this.host.waitFor(() -> this.service.getItem(running).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(this.service.getFilePath(running)).exists());
		assertNull(this.requests.get("/audio/queued.mp3"));
		assertFalse(this.service.isCached(running));
	}

	@Test
	public void deletesADownloadAndNamesThePathItCannotDelete() throws Exception {
		this.service.setCurrentFilename("cache");
		download(url("/audio/one.mp3"));
		final String path = this.service.getFilePath(url("/audio/one.mp3"));
		final Intent delete = new Intent(ACTION + "DELETE", null, this.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url("/audio/one.mp3"));
		this.app.startService(delete);
		assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(url("/audio/one.mp3")));

		download(url("/audio/two.mp3"));
		final File stuck = new File(this.service.getFilePath(url("/audio/two.mp3")));
		// A non-empty directory now sits at the file's path, and File.delete cannot remove it, so
		// the delete must fail.
		stuck.delete();
		new File(stuck, "inside").mkdirs();
		assertTrue(this.service.deleteCachedFile(url("/audio/two.mp3")));
		this.host.waitFor(() -> this.events.stream().anyMatch(event -> event.hasExtra(EXTRA + "ERROR_MESSAGE")));
		assertTrue(this.events.stream().anyMatch(event -> event.getAction().equals(BROADCAST + "ERROR")
				&& ("Unable to delete " + stuck.getPath()).equals(event.getStringExtra(EXTRA + "ERROR_MESSAGE"))));
		assertTrue(this.service.isCached(url("/audio/two.mp3")));
	}

	@Test
	public void savesThenLoadsTheCacheInANewServiceInstance() throws Exception {
		this.service.setCurrentFilename("cache");
		download(url("/audio/one.mp3"));
		this.app.startService(new Intent(ACTION + "SAVE_CACHE", null, this.app, AudioCacheService.class));
		assertEquals("cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// The instance is destroyed so the next call builds a new one, which must get its entries
		// from the saved file.
		this.host.stop(AudioCacheService.class);
		AudioCacheService.registerCache("cache", null);
		this.service = this.host.service(AudioCacheService.class);
		// Set before a file is chosen; it must survive the load that choosing "cache" starts.
		this.service.setItemStatus(url("/audio/early.mp3"), CacheItem.Status.READY);
		this.service.setCurrentFilename("cache");
		assertEquals("cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(this.service.hasItem(url("/audio/early.mp3")));
		this.app.startService(new Intent(ACTION + "LOAD_CACHE", null, this.app, AudioCacheService.class));
		await("LOADED");
		assertTrue(this.service.isCached(url("/audio/one.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(url("/audio/one.mp3")).status);
		assertTrue(new File(this.service.getFilePath(url("/audio/one.mp3"))).exists());
	}

	@Test
	public void switchingFilesSavesTheOldOne() throws Exception {
		this.service.setCurrentFilename("first");
		download(url("/audio/one.mp3"));
		this.service.setCurrentFilename("second");
		// Choosing another file saves the old one under its own name and leaves the new cache
		// without its entries.
		assertEquals("first", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(this.service.hasItem(url("/audio/one.mp3")));
		try (InputStream in = this.app.openFileInput("first")) {
			assertTrue(AudioCacheMap.read(in).isCached(url("/audio/one.mp3")));
		}
	}

	@Test
	public void loadIfNotFoundMergesAnOldFileDeletesItAndAsksNoMore() throws Exception {
		final AudioCacheMap old = new AudioCacheMap(8, null);
		old.setFilePath(url("/audio/old.mp3"), "/music/old.mp3");
		old.setCached(url("/audio/old.mp3"), true);
		try (FileOutputStream out = this.app.openFileOutput("old", 0)) {
			old.write(out);
		}
		this.service.setCurrentFilename("cache");
		download(url("/audio/new.mp3"));

		// The old file's entries join the current cache and the old file is deleted afterwards,
		// hence the wait rather than a direct check.
		this.service.loadIfNotFound("old");
		assertEquals("old", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(this.service.isCached(url("/audio/old.mp3")));
		assertTrue(this.service.isCached(url("/audio/new.mp3")));
		assertTrue(AudioCacheService.getCache("cache").hasItem(url("/audio/old.mp3")));
		this.host.waitFor(() -> !this.app.getFileStreamPath("old").exists());

		this.service.loadIfNotFound("old");
		// With the old file gone, the second call starts no service.
		assertNull(shadowOf(this.app).peekNextStartedService());
	}

	@Test
	public void aDownloadFinishedUnderAnotherFileIsRecordedInThatFile() throws Exception {
		this.service.setCurrentFilename("first");
		final String url = url("/slow/late.mp3");
		this.service.downloadFile(url);
		this.host.waitFor(() -> this.service.getItem(url).status == CacheItem.Status.DOWNLOADING);
		// Switched while the download is stalled, so the download finishes under the second file.
		this.service.setCurrentFilename("second");
		this.slow.countDown();
		final Intent downloaded = await("DOWNLOADED");
		// The finished entry goes to the file it started under, not to the current one.
		assertFalse(this.service.hasItem(url));
		try (InputStream in = this.app.openFileInput("first")) {
			final AudioCacheMap first = AudioCacheMap.read(in);
			assertTrue(first.isCached(url));
			assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
			assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(url));
		}
		assertTrue(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).exists());
	}

	@Test
	public void oneEntryPastTheSizeEvictsTheEldestAndDeletesItsFile() {
		this.service.setCurrentFilename("cache");
		download(url("/audio/eldest.mp3"));
		final String path = this.service.getFilePath(url("/audio/eldest.mp3"));
		// Adds defaultCacheSize() - 1 keys beside the eldest, which fills the cache exactly; with
		// a size of 100 that is 99 keys, and the eldest stays.
		for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
			this.service.setItemStatus("key" + i, CacheItem.Status.READY);
			this.service.setItemFlag("key" + i, false);
		}
		assertTrue(this.service.hasItem(url("/audio/eldest.mp3")));
		// The entry past the size evicts the eldest, whose file is deleted with a DELETED
		// broadcast.
		this.service.setItemFlag("one more", false);
		assertFalse(this.service.hasItem(url("/audio/eldest.mp3")));
		assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void anUnreadableCacheFileIsAnErrorAndLeavesTheCacheEmpty() throws Exception {
		try (FileOutputStream out = this.app.openFileOutput("cache", 0)) {
			// Text that is not a cache file, written under the name the service will load.
			out.write("not\ta cache\n".getBytes("UTF-8"));
		}
		this.service.setCurrentFilename("cache");
		// An unreadable file gives ERROR with an empty FILE extra and no LOADED broadcast.
		assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(this.service.hasItem("not"));
		assertEquals(0, count("LOADED"));
	}
}
