/*
 * Runs the same scenarios against four PlaylistManager services, selected by the name part of
 * their class. Each service is driven only through started intents, and its broadcasts are
 * observed in arrival order. run() notes how many broadcasts came before it, starts the intents,
 * and waits for the first broadcast since then whose action ends in the given name. call() reaches
 * each manager's static methods by reflection, since the four classes share no type here. expand()
 * installs an empty playlist as current, then builds an EXPAND intent from the app's track
 * resources.
 */
package com.beltevex.ejabia.yawmiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the four playlist managers, run from intents as Android delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extras prefix is the same for all four managers, while action and broadcast names carry
	 * the manager's own prefix.
	 */
	private static final String EXTRA = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each entry becomes the constructor argument and the test's display name.
		return Arrays.asList(new Object[][] { { "1614092545_9a0fd07bb3" }, { "1614092705_18bdb54666" },
				{ "1614092907_3814bcd21c" }, { "1614093040_ae85c8d08b" } });
	}

	private final String name;
	private Class<?> manager;
	private String prefix;
	private Application app;
	private AndroidHost host;
	private List<Intent> broadcasts;

	public PlaylistManagerTest(final String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws ClassNotFoundException {
		this.manager = Class.forName("com.beltevex.ejabia.yawmiya.Audioplayer_" + this.name + "_PlaylistManager");
		// Prefix for action and broadcast names, e.g.
		// "...Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.action.LOAD".
		this.prefix = "com.beltevex.ejabia.yawmiya.Audioplayer_" + this.name + ".PlaylistManager.";
		this.app = RuntimeEnvironment.getApplication();
		this.host = new AndroidHost();
		// run() and received() treat this list as growing in arrival order, and use its size as a
		// marker.
		this.broadcasts = this.host.listen(this.prefix + "broadcast.PLAYLIST_LOADED", this.prefix + "broadcast.PLAYLIST_NOT_LOADED",
				this.prefix + "broadcast.PLAYLIST_EXPANDED", this.prefix + "broadcast.PLAYLIST_SAVED", this.prefix + "broadcast.ERROR");
	}

	/** Calls one of the manager's static methods. */
	private Object call(final String method, final Object... args) throws Exception {
		for (final Method m : this.manager.getDeclaredMethods()) {
			// Matches by name and argument count only, taking the first such method.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// Invoked with a null receiver, so only static methods work.
				return m.invoke(null, args);
			}
		}
		throw new AssertionError(method);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) call("readStatus", this.app);
	}

	private Intent intent(final String action, final String filename) {
		// The explicit component sends the intent to this manager class alone.
		final Intent intent = new Intent(this.prefix + "action." + action, null, this.app, this.manager);
		// A null filename leaves out the FILENAME extra, as for CANCEL.
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	/** EXPAND of an unexpanded playlist with the app's track arrays, titles from titlesResId, saved after. */
	private Intent expand(final int titlesResId) throws Exception {
		// An unexpanded playlist, with id "sample", title "Sample" and no tracks, becomes current
		// before each EXPAND.
		call("setCurrentPlaylist", new Playlist.PlaylistBuilder("sample", "Sample").build());
		return intent("EXPAND", "list").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the intents and waits for the broadcast; returns the first one of that name that came since. */
	private Intent run(final String broadcast, final Intent... intents) {
		// Taken before starting the intents, so broadcasts from earlier runs are never matched.
		final int before = this.broadcasts.size();
		for (final Intent intent : intents) {
			this.app.startService(intent);
		}
		this.host.waitFor(() -> received(broadcast, before) != null);
		return received(broadcast, before);
	}

	private Intent received(final String broadcast, final int from) {
		for (final Intent intent : this.broadcasts.subList(from, this.broadcasts.size())) {
			// The leading dot keeps names apart. For example, ".PLAYLIST_LOADED" does not match
			// "broadcast.PLAYLIST_NOT_LOADED".
			if (intent.getAction().endsWith("." + broadcast)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void expandsSavesThenLoadsInANewService() throws Exception {
		run("PLAYLIST_SAVED", expand(R.array.track_titles));
		// Searched from index 0 because the EXPANDED broadcast arrives before the SAVED one that
		// run() waited for.
		assertEquals("sample", received("PLAYLIST_EXPANDED", 0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, status());
		// Stopping the service and clearing the static playlist makes the LOAD read the saved
		// file. The raw Class fits host.stop's signature.
		this.host.stop((Class) this.manager);
		call("setCurrentPlaylist", (Object) null);

		final Intent loaded = run("PLAYLIST_LOADED", intent("LOAD", "list"));
		assertEquals("sample", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertFalse((Boolean) call("isExpanding", this.app));
		final Playlist playlist = (Playlist) call("getCurrentPlaylist");
		assertEquals("Sample", playlist.title);
		assertArrayEquals(this.app.getResources().getStringArray(R.array.track_files), playlist.files);
		assertArrayEquals(this.app.getResources().getStringArray(R.array.track_titles), playlist.titles);
		assertArrayEquals(this.app.getResources().getStringArray(R.array.track_descriptions), playlist.descriptions);
		assertArrayEquals(this.app.getResources().getStringArray(R.array.track_types), playlist.trackTypes);
		assertSame(playlist, AudioService.getPlaylist());

		// A second expand replaces the current playlist, and AudioService must follow it to the
		// new instance.
		run("PLAYLIST_EXPANDED", expand(R.array.track_titles));
		assertSame(call("getCurrentPlaylist"), AudioService.getPlaylist());
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		run("PLAYLIST_SAVED", expand(R.array.track_titles));
		// Sleeps 5 ms so the saved file is older than the 1 ms maximum age given below.
		Thread.sleep(5L);
		final Intent load = intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		assertEquals("STALE", run("PLAYLIST_NOT_LOADED", load).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		assertEquals("NOT_FOUND", run("PLAYLIST_NOT_LOADED", intent("LOAD", "missing")).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void anEmptyFileOrForeignHeaderLeavesTheLoadUnfinished() throws Exception {
		// An empty file and a file with unrelated text both report LOADING, and no playlist
		// becomes current.
		this.app.openFileOutput("empty", 0).close();
		assertEquals("LOADING", run("PLAYLIST_NOT_LOADED", intent("LOAD", "empty")).getStringExtra(EXTRA + "STATUS"));
		final FileOutputStream foreign = this.app.openFileOutput("foreign", 0);
		foreign.write("not a playlist file".getBytes("UTF-8"));
		foreign.close();
		assertEquals("LOADING", run("PLAYLIST_NOT_LOADED", intent("LOAD", "foreign")).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.LOADING, status());
		assertNull(call("getCurrentPlaylist"));
	}

	@Test
	public void aBrokenBodyIsAnErrorLoading() throws Exception {
		run("PLAYLIST_SAVED", expand(R.array.track_titles));
		final RandomAccessFile file = new RandomAccessFile(this.app.getFileStreamPath("list"), "rw");
		// Cutting 3 bytes off the end breaks the saved body, which reads as ERROR_LOADING rather
		// than LOADING.
		file.setLength(file.length() - 3);
		file.close();
		assertEquals("ERROR_LOADING", run("PLAYLIST_NOT_LOADED", intent("LOAD", "list")).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void savingWithoutACurrentPlaylistFails() throws Exception {
		// Nothing in this test sets a current playlist before the SAVE.
		assertEquals("ERROR_SAVING", run("ERROR", intent("SAVE", "list")).getStringExtra(EXTRA + "STATUS"));
		assertFalse(this.app.getFileStreamPath("list").exists());
		assertFalse((Boolean) call("isSavingOrExpanding", this.app));
	}

	@Test
	public void arraysOfDifferentLengthsFailToExpand() throws Exception {
		// cache_status stands in for the titles array, so its length differs from the other track
		// arrays.
		final Intent expand = expand(R.array.cache_status);
		final Playlist unexpanded = (Playlist) call("getCurrentPlaylist");
		assertEquals("ERROR_EXPANDING", run("ERROR", expand).getStringExtra(EXTRA + "STATUS"));
		// A failed expansion keeps the unexpanded instance as current and writes no file.
		assertSame(unexpanded, call("getCurrentPlaylist"));
		assertFalse(this.app.getFileStreamPath("list").exists());
	}

	@Test
	public void cancelEndsTheLoadAndExpansionThatFollow() throws Exception {
		// CANCEL arrives first, so the LOAD after it ends cancelled and reports through ERROR.
		run("ERROR", intent("CANCEL", null), intent("LOAD", "missing"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		final Intent expand = expand(R.array.track_titles);
		final Playlist unexpanded = (Playlist) call("getCurrentPlaylist");
		final int from = this.broadcasts.size();
		// No new CANCEL is sent, yet the earlier one is expected to cancel this expansion too, and
		// the LOAD after it.
		assertEquals("CANCELLED_EXPANDING", run("ERROR", expand, intent("LOAD", "missing")).getStringExtra(EXTRA + "STATUS"));
		assertSame(unexpanded, call("getCurrentPlaylist"));
		this.host.waitFor(() -> this.broadcasts.size() > from + 1);
		// The second broadcast since the marker belongs to the LOAD that follows the cancelled
		// expansion.
		assertEquals("CANCELLED_LOADING", this.broadcasts.get(from + 1).getStringExtra(EXTRA + "STATUS"));
	}
}
