/*
 * Tests the launcher activity by driving its views under Robolectric. Each test calls launch(),
 * which starts whatever activity the manifest's launcher entry names, asserts that it is
 * Audioplayer_1614092705_18bdb54666, and waits until the track grid shows three rows. Tests then
 * act on rows by tap or long-press, or on the options menu, and check row texts, started services,
 * dialogs, toasts and column counts. launch() sets the shared controller and grid fields, and
 * every helper reads those fields, so launch() must run before any of them. contextMenu assumes
 * that the latest dialog is the one the long-press opened.
 */
package com.beltevex.ejabia.yawmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player activity, started from the manifest's launcher entry and used through its views.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private Application app;
	private AndroidHost host;
	/**
	 * Track URLs from R.array.track_files, in grid order: index 0 is the row titled Morning, 1
	 * Noon and 2 Evening, as the track-info test's Path lines confirm.
	 */
	private String[] urls;
	/**
	 * Set by each launch(). Tests use it to destroy the activity before a second launch, or to
	 * cycle it through pause and restart so it applies a changed setting.
	 */
	private ActivityController<Audioplayer_1614092705_18bdb54666> controller;
	private RecyclerView grid;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		this.host = new AndroidHost();
		// Brought up through the host before any activity exists, so it is running when the
		// activity starts.
		this.host.service(AudioCacheService.class);
		this.urls = this.app.getResources().getStringArray(R.array.track_files);
	}

	private Audioplayer_1614092705_18bdb54666 launch() {
		final Intent launch = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
		// Fails fast if the manifest's launcher entry names a different activity than the one the
		// tests build.
		assertEquals(Audioplayer_1614092705_18bdb54666.class.getName(), launch.getComponent().getClassName());
		this.controller = Robolectric.buildActivity(Audioplayer_1614092705_18bdb54666.class, launch).setup();
		this.grid = (RecyclerView) this.controller.get().findViewById(R.id.track_grid);
		// The tests index rows 0 to 2, so they rely on all three rows being attached before any
		// assertion runs.
		this.host.waitFor(() -> this.grid.getChildCount() == 3);
		return this.controller.get();
	}

	private String text(final int track, final int view) {
		// Indexes the grid's attached child views. These match track positions only while every
		// row is on screen, which launch() waits for.
		return ((TextView) this.grid.getChildAt(track).findViewById(view)).getText().toString();
	}

	private int columns() {
		// The cast holds only while the grid uses ColumnGridLayoutManager. Its span count is the
		// number of columns.
		return ((ColumnGridLayoutManager) this.grid.getLayoutManager()).getSpanCount();
	}

	/** Long-presses the track and picks the context menu's item at that position. */
	private void contextMenu(final int track, final int item) {
		assertTrue(this.grid.getChildAt(track).performLongClick());
		// The item position is a list position in the dialog the long-press just opened. Callers
		// in this class use 0 for info, 1 for download, 2 for cancel and 3 for delete.
		final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getChildAt(item), item, item);
		// Runs the work the item click posted to the main looper, so the caller's assertions see
		// its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theFirstStartExpandsAndSavesThePlaylistTheNextLoadsIt() {
		launch();
		// On the first start the playlist is expanded from resources and then saved, so the status
		// reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1614092705_18bdb54666_PlaylistManager.readStatus(this.app));
		assertEquals("Morning", text(0, R.id.track_title));
		assertEquals("Evening", text(2, R.id.track_title));
		assertEquals("Not downloaded", text(2, R.id.track_status));
		assertEquals(2, columns());
		this.controller.pause().stop().destroy();

		// Stops the manager service and clears its static current playlist, so the second launch
		// must read the saved file. That is why the status then reads FRESH rather than SAVED.
		this.host.stop(Audioplayer_1614092705_18bdb54666_PlaylistManager.class);
		Audioplayer_1614092705_18bdb54666_PlaylistManager.setCurrentPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1614092705_18bdb54666_PlaylistManager.readStatus(this.app));
		assertEquals("Noon", text(1, R.id.track_title));
		// The activity hands the same Playlist instance to AudioService, not a copy.
		assertSame(Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}

	@Test
	public void aTapPlaysTheTrackOrItsCachedCopy() throws Exception {
		launch();
		// The file is never created. Only its path is used, as the data source expected for the
		// cached row.
		final File copy = new File(this.app.getFilesDir(), "morning.mp3");
		AudioCacheService.getCache("audio_cache").setFilePath(this.urls[0], copy.getPath());
		// Marks row 0's URL as cached at that path, so tapping row 0 should play the copy, while
		// row 1, which is not cached, plays its URL.
		AudioCacheService.getCache("audio_cache").setCached(this.urls[0], true);
		// ShadowMediaPlayer can only prepare sources that have registered media info. Each one
		// here gets a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.urls[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AudioService keeps its MediaPlayer in a private field, which is read by reflection on
		// each poll.
		final Field field = AudioService.class.getDeclaredField("player");
		field.setAccessible(true);

		// Each pair holds a row index and the data source that the started player must use.
		for (final Object[] tap : new Object[][] { { 1, this.urls[1] }, { 0, copy.getPath() } }) {
			this.grid.getChildAt((Integer) tap[0]).performClick();
			this.host.waitFor(() -> {
				try {
					final MediaPlayer player = (MediaPlayer) field.get(this.host.service(AudioService.class));
					// Passes only when the player has started on that exact source. For example,
					// the tap on row 0 must end on copy.getPath(), not on urls[0].
					return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
							&& shadowOf(player).getDataSource().equals(DataSource.toDataSource((String) tap[1]));
				} catch (final IllegalAccessException e) {
					throw new AssertionError(e);
				}
			});
		}
	}

	@Test
	public void trackInfoShowsTheTagsOrTitleAndPathOrAToast() {
		final Audioplayer_1614092705_18bdb54666 activity = launch();
		// Every registration below builds its key with this same empty header map.
		final HashMap<String, String> headers = new HashMap<>();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(this.urls[0], headers), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(this.urls[0], headers), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(this.urls[0], headers), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		// Retrieval for row 2's URL throws, which drives the info failure path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(this.urls[2], headers), new IllegalArgumentException("No such track"));

		contextMenu(0, 0);
		this.host.waitFor(() -> activity.ready);
		// The message view is taken once, from the first info dialog. The later Noon check reads
		// the same view, so the second info is expected to reuse that dialog, which the test then
		// asserts is still showing.
		final TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// Lists the title, then only the tags that exist, then the path. Row 1 has no metadata
		// registered, so it gets only Title and Path.
		assertEquals("Title: Morning\nArtist: The Band\nAlbum: Days\nGenre: Folk\nPath: " + this.urls[0], message.getText().toString());

		contextMenu(1, 0);
		this.host.waitFor(() -> activity.ready);
		assertEquals("Title: Noon\nPath: " + this.urls[1], message.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		contextMenu(2, 0);
		this.host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// errorDetail holds the thrown exception's message.
		assertEquals("No such track", activity.errorDetail);
	}

	@Test
	public void theContextMenuDownloadsCancelsAndDeletesThroughTheCache() throws Exception {
		final Audioplayer_1614092705_18bdb54666 activity = launch();
		final File done = new File(this.app.getFilesDir(), "noon.mp3");
		// done is a real, empty file, so deleting row 1 can succeed.
		done.createNewFile();
		final File stuck = new File(this.app.getFilesDir(), "evening.mp3");
		// stuck is made a directory with a child inside it, and the test expects deleting row 2 to
		// fail with a toast that names this path.
		new File(stuck, "inside").mkdirs();
		for (final Object[] cached : new Object[][] { { this.urls[1], done }, { this.urls[2], stuck } }) {
			AudioCacheService.getCache("audio_cache").setFilePath((String) cached[0], ((File) cached[1]).getPath());
			AudioCacheService.getCache("audio_cache").setCached((String) cached[0], true);
		}

		contextMenu(0, 1);
		assertEquals("Queued", text(0, R.id.track_status));
		// getNextStartedService returns started services in order, so the download intent comes
		// first and the cancel intent after it.
		final Intent download = shadowOf(this.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(this.urls[0], download.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI"));
		contextMenu(0, 2);
		final Intent cancel = shadowOf(this.app).getNextStartedService();
		assertEquals(FileDownloader.CANCEL, cancel.getAction());
		assertEquals(this.urls[0], cancel.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI"));

		contextMenu(1, 3);
		// A successful delete removes the file and resets the row's status to Not downloaded.
		this.host.waitFor(() -> !done.exists() && "Not downloaded".equals(text(1, R.id.track_status)));
		contextMenu(2, 3);
		this.host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to delete " + stuck.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void aWideScreenGetsMoreColumnsUntilTheSettingsTurnFittingOff() {
		final Audioplayer_1614092705_18bdb54666 activity = launch();
		// At the 1024dp-wide qualifier the grid fits 6 columns, where the default screen in the
		// first test gets 2.
		this.host.waitFor(() -> columns() == 6);
		final ViewGroup parent = (ViewGroup) this.grid.getParent();
		// Detaching the grid and attaching it again must keep the fitted count of 6.
		parent.removeView(this.grid);
		parent.addView(this.grid);
		assertEquals(6, columns());

		// Clicks the options menu item with id 5, which is expected to start the settings
		// activity.
		assertTrue(shadowOf(activity).clickMenuItem(5));
		final Intent settings = shadowOf(activity).getNextStartedActivity();
		final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// Finds the preference row by its title string, not by its position.
		final View row = find(screen.getWindow().getDecorView(), this.app.getString(R.string.pref_adapt_columns_title));
		final TextView title = (TextView) row.findViewById(android.R.id.title);
		// The preference title may wrap without a line limit.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertTrue(row.performClick());
		// Clicking the row turns the adapt-columns setting off.
		assertFalse(ScreenUtils.shouldAdaptColumns(activity));

		// Cycles the activity through restart, which should make it reread the setting and fall
		// back to 2 columns.
		this.controller.pause().stop().restart().start().resume();
		this.host.waitFor(() -> columns() == 2);
	}

	/** The list row that holds a view with that text. */
	private static View find(final View view, final String text) {
		// Depth-first search through the view tree, stopping at the first match.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					// When the match lies under a RecyclerView, returns that RecyclerView's direct
					// child (the whole row) instead of the matching TextView. With no RecyclerView
					// above it, the TextView itself comes back up.
					return view instanceof android.support.v7.widget.RecyclerView ? ((ViewGroup) view).getChildAt(i) : found;
				}
			}
		}
		// Only a TextView whose text equals the target counts as a match. Any other view returns
		// null.
		return view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
	}
}
