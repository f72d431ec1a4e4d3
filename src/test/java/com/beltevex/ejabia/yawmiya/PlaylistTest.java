/*
 * Checks the two cancellation rules in Playlist. A cancelled PlaylistBuilder builds null. A
 * PlaylistStore whose state is set to CANCELLED returns from load without throwing, while save
 * throws IOException and creates no file.
 */
package com.beltevex.ejabia.yawmiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cancellation rules that the managers' CANCEL rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String[] ONE = { "one" };

	@Test
	public void aCancelledBuilderBuildsNothing() {
		// Four parallel arrays of one track each, the first of which becomes files.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(ONE, ONE, ONE, ONE);
		assertTrue(builder.isPending());
		builder.cancel();
		assertNull(builder.build());
		assertTrue(builder.isCancelled());
	}

	@Test
	public void aCancelledStoreNeitherReadsNorWrites() throws IOException {
		final Context context = RuntimeEnvironment.getApplication();
		final Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(ONE, ONE, ONE, ONE).build();
		assertArrayEquals(ONE, playlist.files);

		final Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
		// The state is set directly, before any load, so the store starts out cancelled.
		loader.state = Playlist.PlaylistStore.State.CANCELLED;
		// While cancelled, loading a file that does not exist returns without throwing.
		loader.load(context, "missing");
		assertTrue(loader.isCancelled());

		final Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
		saver.state = Playlist.PlaylistStore.State.CANCELLED;
		try {
			saver.save(context, "list");
			fail("A cancelled save must not succeed");
		} catch (final IOException expected) {
			// The failed save must leave no file behind.
			assertFalse(context.getFileStreamPath("list").exists());
		}
	}
}
