package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent one at a time on a worker thread. Status is mirrored into shared preferences so
 * that other components can read it through readStatus() even when this service is not running.
 */
public class Audioplayer_1614092705_18bdb54666_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared preferences file name for the status, so changing it makes the
	 * stored status unreadable.
	 */
	private static final String ACTION_PREFIX = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092705_18bdb54666.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.beltevex.ejabia.yawmiya.PlaylistManager";
	
	// Actions to handle
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	// Extra keys to intents
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	// Shared preference key holding the service status
	private static final String STATUS_PREF_KEY = "STATUS";

	// Currently loaded playlist
	private static Playlist currentPlaylist;
		
	// Playlist loader and saver instance
	private volatile Playlist.PlaylistStore playlistLoader; 

	// Playlist expander instance
	private volatile Playlist.PlaylistBuilder playlistExpander; 
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the main thread in onStartCommand() and read on the worker thread. It is never reset,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1614092705_18bdb54666_PlaylistManager() {
		super("Audioplayer_1614092705_18bdb54666_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} to load the playlist saved in the specified file.
	 * This can be sent to startService().
	 * 
	 * @param ctx local application {@link Context}
	 * @param filename name of the file containing a serialized playlist
	 * @return the intent that must be passed to startService() to load the playlist
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1614092705_18bdb54666_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// By default, don't use a maximum age for a playlist, always load it if possible
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return result;
	}
	
	/**
	 * Loads a playlist from a previously saved (@link Playlist.PlaylistStore store).
	 * 
	 * @param filename the name of the file to load the playlist from
	 * @param maxAgeMillis maximum age of the playlist in milliseconds before the playlist
	 *          must be discarded (0 = must never be discarded)
	 * @return the re-created playlist instance, or null if any error occurred
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before load() so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure without an exception, this returns null and leaves the
				// status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// Only checked when a limit is set. With a limit of 86,400,000 ms and a save
					// 25 hours ago, the age is 90,000,000 ms, so the status becomes STALE and null
					// is returned. A timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Too old: discard it without creating the playlist
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException nfe) {
				// Must precede the IOException catch, since FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Tells whether a playlist is currently being expanded.
	 * 
	 * @param base any ContextWrapper instance to read the playlist status from
	 */
	static boolean isExpanding(final ContextWrapper base) {
		return readStatus(base) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the playlist manager local status value from shared preferences.
	 * 
	 * @param base any ContextWrapper instance to read the playlist status from
	 */
	static PlaylistStatus readStatus(final ContextWrapper base) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = base.getSharedPreferences(
				ACTION_PREFIX, Context.MODE_PRIVATE);
		// valueOf() throws IllegalArgumentException for a stored name that is no longer a
		// constant, so renaming PlaylistStatus constants breaks values already saved.
		if (p != null && p.contains(STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(p.getString(STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	// Helper method to build intent action names
	public static String getActionPrefix() {
		// Ends with a dot so callers can append names such as "broadcast.PLAYLIST_LOADED".
		return ACTION_PREFIX + ".";
	}

	/**
	 * Sets the playlist held as the current one.
	 * 
	 * @param p the playlist instance in question
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves the playlist to the application files area so that it can be later reloaded
	 * without expanding it again.
	 * @param p the Playlist object to be stored.
	 * @param filename the path to save the file to.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistStore(p);
		if (playlistLoader == null) {
			return;
		}
		else {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send the local broadcast so that listeners can be notified 
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the playlist manager local status in both local members and shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is updated first because broadcastError() reads it; the preference lets other
		// components see the same value.
		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent bi = new Intent();
		bi.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);
	}

	/**
	 * Sets a preference containing the current status in the form of a string.
	 * @param key the preference key to be updated
	 * @param value a current value for the key
	 */
	private void saveStatusPref(final String key, final PlaylistStatus value) {
		// Retrieve the shared preferences to be updated and use them
		SharedPreferences p = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus() after setStatus() returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an operation failed, with the current status as an extra.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent bi = new Intent();
		bi.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bi);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper base) {
		PlaylistStatus currentStatus = readStatus(base);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper base) {
		PlaylistStatus currentStatus = readStatus(base);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately left running; only loads and other store work are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before validation so isLoading() reports true from the moment the request is
			// handled.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
			// extra is missing; createLoadIntent() always sets 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = loadPlaylist(filename, maxAge);
			// Checked after loading so a CANCEL that arrives during load() is reported as
			// CANCELLED_LOADING rather than as a result.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled()
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				Intent bi = new Intent();
				bi.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only on success; a failed load keeps the previous playlist.
				currentPlaylist = result;
				bi.putExtra(EXTRA_FILENAME, filename);
				bi.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcaster.sendBroadcast(bi);
			}
			else {
				Intent bi = new Intent();
				bi.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING so receivers can tell why
				// nothing was loaded.
				bi.putExtra(EXTRA_STATUS, status.name());
				bi.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bi);
			}
		}
			
		// Expands the current playlist with the tracks from the specified resource arrays
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			
			// Read once into a local so a concurrent setCurrentPlaylist() cannot change the
			// playlist mid-expansion.
			final Playlist toBeExpanded = currentPlaylist;
			if (toBeExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = toBeExpanded.id;
			// Resource id 0 is never valid and getStringArray() throws Resources.NotFoundException
			// for it, so all four array extras must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Save after expanding only if requested and the filename is not empty
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				return;
			}
			else if (toBeExpanded != null) {
				Resources res = getResources();
				if (res != null) {
					// Build a new playlist from the current one and the track resource arrays
					playlistExpander = new Playlist.PlaylistBuilder(
							toBeExpanded.id, toBeExpanded.title);
					if (playlistExpander != null) {
						String[] resFiles = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.files = toBeExpanded.files;
						playlistExpander.titles = toBeExpanded.titles; 
						playlistExpander.descriptions = toBeExpanded.descriptions; 
						playlistExpander.trackTypes = toBeExpanded.trackTypes; 

						result = playlistExpander.addTracks(resFiles, titles, descriptions, trackTypes).build();
					}						
				}
			}
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				
				Intent bi = new Intent();
				bi.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				bi.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcaster.sendBroadcast(bi);
				// Saving happens after the EXPANDED broadcast, so listeners learn of the expansion
				// before the save result.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		// Request explicit saving of the current playlist
		else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist() immediately switches this to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		// Cancellation is handled in onStartCommand(), nothing to do here
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle a CANCEL request before the intent is queued by super.onStartCommand()
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service regardless of other pending
			// requests.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
