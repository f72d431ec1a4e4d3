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
import java.util.concurrent.TimeUnit;

/**
 * This Service will:
 * <ul>
 * <li>Load the Playlist from the specified file.</li>
 * <li>Expand the Playlist from the specified String-array Resources, optionally saving it afterwards.</li>
 * <li>Save the Playlist to the specified file.</li>
 * </ul>
 */
public class Audioplayer_1614092545_9a0fd07bb3_PlaylistManager extends IntentService {
	/**
	 * Broadcastable Intent action.
	 */
	private static final String PLAYLIST_LOADED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcastable Intent action.
	 */
	static final String PLAYLIST_NOT_LOADED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcastable Intent action.
	 */
	static final String PLAYLIST_EXPANDED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcastable Intent action.
	 */
	static final String PLAYLIST_SAVED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcastable Intent action.
	 */
	private static final String ERROR = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent action. If received by this Service then it will:<ul><li>loadPlaylist() (in a
	 * background thread),
	 * </li><li>call AudioService.onPlaylistLoaded() if the Playlist is fresh,</li>
	 * <li>and then broadcast the result.</li></ul>
	 */
	private static final String LOAD = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.action.LOAD";
	
	/**
	 * Intent action. If received by this Service then it will expand (in a background thread), and then
	 * if expansion is successful broadcast PLAYLIST_EXPANDED.
	 */
	private static final String EXPAND = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent action. If received by this Service then it will save (in a background thread), and then
	 * if saving is successful broadcast PLAYLIST_SAVED.
	 */
	private static final String SAVE = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.action.SAVE";
	
	/**
	 * Intent action. If received by this Service then it will cancel any currently running task.
	 */
	private static final String CANCEL = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent Extra key. The name of the Playlist file.
	 */
	private static final String FILENAME = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent Extra key. <b>May</b> be provided when starting this IntentService with the LOAD Intent action,
	 * so that the Playlist from the specified file can be deemed up-to-date or not.
	 */
	private static final String MAX_AGE_MILLISECS = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent Extra key. <b>Must</b> be provided when starting this IntentService with the EXPAND Intent action.
	 * The value must be the id of a string-array of the track files of the Playlist being expanded.
	 */
	private static final String FILES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent Extra key. <b>Must</b> be provided when starting this IntentService with the EXPAND Intent action.
	 * The value must be the id of a string-array of the track titles of the Playlist being expanded.
	 */
	private static final String TITLES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent Extra key. <b>Must</b> be provided when starting this IntentService with the EXPAND Intent action.
	 * The value must be the id of a string-array of the track descriptions of the Playlist being expanded.
	 */
	private static final String DESCRIPTIONS_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent Extra key. <b>Must</b> be provided when starting this IntentService with the EXPAND Intent action.
	 * The value must be the id of a string-array of the track types of the Playlist being expanded.
	 */
	private static final String TRACK_TYPES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent Extra key. <b>May</b> be provided when starting this IntentService with the EXPAND Intent action.
	 * If true then, after expanding the Playlist, it will be saved to the specified FILENAME Extra.
	 */
	private static final String SAVE_AFTER_EXPANDING = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent Extra key. Used in broadcasts. The value should be the {@link PlaylistStatus} name.
	 */
	static final String STATUS = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.STATUS";
	
	/**
	 * SharedPreferences key of the {@link PlaylistStatus} name.
	 */
	private static final String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * Intent Extra key. Used in broadcasts. The value should be the Playlist Id.
	 */
	private static final String PLAYLIST_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Keeps the instance of the current Playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @return  the current Playlist instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Keeps {@link PlaylistStatus} status text in its SharedPreferences.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager";
	
	/**
	 * A max age of 0 loads the Playlist whatever its age.
	 * 
	 * @return  a LOAD Intent for the specified file.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD, null, context, Audioplayer_1614092545_9a0fd07bb3_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Putting 0 explicitly overrides the one-day default that onHandleIntent applies when this
		// extra is missing.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param   context  in which to check the current status.
	 * @return  true iff the Playlist is currently being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param   context  in which to check the current status.
	 * @return  true iff the Playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// The status is read once, so both comparisons test the same value.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param   context  in which to check the current status.
	 * @return  true iff the Playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return  the prefix for Intent actions to be received by this IntentService.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast constant above begins with this string, so it must change
		// together with them.
		return "com.beltevex.ejabia.yawmiya.Audioplayer_1614092545_9a0fd07bb3.PlaylistManager.";
	}
	
	public Audioplayer_1614092545_9a0fd07bb3_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1614092545_9a0fd07bb3_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it has to exist before any Intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see  #SAVE
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load is cancelled by setting the store's state
		// directly.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		// Covers an expansion that is still pending as well as one that is running.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * LOAD Intent Extras: FILENAME, MAX_AGE_MILLISECS.
	 * EXPAND Intent Extras: FILENAME, SAVE_AFTER_EXPANDING, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
	 * TRACK_TYPES_RES_ID.
	 * SAVE Intent extras: FILENAME.
	 * 
	 * @see  #LOAD
	 * @see  #EXPAND
	 * @see  #SAVE
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		// IntentService handles one Intent at a time on its worker thread, so LOAD, EXPAND and
		// SAVE never overlap here.
		if (LOAD.equals(action)) { // LOAD
			
			// The status is written to preferences first, so isLoadingOrExpanding() in other
			// components reports true during the load.
			setStatus(PlaylistStatus.LOADING);
			final String filename      = intent.getStringExtra(FILENAME);
			
			/*
			 * By default, consider out of date if not handled from Intent Extra MAX_AGE_MILLISECS,
			 * i.e. if older than 24 hours.
			 */
			final long   maxAgeMillis  = intent.getLongExtra(MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1L));
			// A missing or empty filename gives ERROR_LOADING. A null filename is left out of the
			// error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, /*playlistId*/null);
				
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// CANCEL is handled on the main thread while this runs, so cancellation is checked
			// after the load. Cancellation wins even if a Playlist was read.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
				|| (this.expander != null && this.expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, /*playlistId*/null);
				
				return;
			}
			
			// A null result means stale, not found, cancelled inside the store, or unreadable. The
			// STATUS extra tells receivers which one.
			if (playlist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(STATUS, this.status.name());
				broadcast.putExtra(FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
				return;
			}
			final Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced only after a successful, fresh load.
			currentPlaylist = playlist;
			broadcast.putExtra(FILENAME, filename);
			broadcast.putExtra(PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(broadcast);
		} else if (EXPAND.equals(action)) { // EXPAND
			
			setStatus(PlaylistStatus.EXPANDING);
			// This is a snapshot of the static field, so a later change does not affect this
			// expansion.
			final Playlist unexpandedPlaylist = currentPlaylist;
			final Playlist   expandedPlaylist;
			if (unexpandedPlaylist != null) {
				final String playlistId = unexpandedPlaylist.id;
				
				// All four ids are required. A missing one stays 0, which is no valid resource id,
				// so getStringArray would throw Resources.NotFoundException.
				final int   filesResId                 = intent.getIntExtra(FILES_RES_ID,                 0);
				final int   titlesResId                = intent.getIntExtra(TITLES_RES_ID,                0);
				final int   descriptionsResId          = intent.getIntExtra(DESCRIPTIONS_RES_ID,          0);
				final int   trackTypesResId            = intent.getIntExtra(TRACK_TYPES_RES_ID,           0);
				final String filename                  =                    intent.getStringExtra(FILENAME);
				// Saving needs the flag and a non-empty filename. A null filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpansion       = !"".equals(filename)
														&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				// A CANCEL received before this point skips building altogether.
				if (this.cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(/*filename*/null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in the field so that onStartCommand and onDestroy
						// can cancel it while it builds.
						this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (this.expander != null) {
							
							// Take the resources arrays now, off the UI thread.
							final String[] files         = resources.getStringArray(filesResId);
							final String[] titles        = resources.getStringArray(titlesResId);
							final String[] descriptions  = resources.getStringArray(descriptionsResId);
							final String[] trackTypes    = resources.getStringArray(trackTypesResId);
							
							// Also copy across relevant details from the unexpanded Playlist:
							this.expander.files       = unexpandedPlaylist.files;
							this.expander.titles      = unexpandedPlaylist.titles;
							this.expander.descriptions      = unexpandedPlaylist.descriptions;
							this.expander.trackTypes       = unexpandedPlaylist.trackTypes;
							
							// Expand the playlist with the tracks from the resource arrays:
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// This is checked after building, so a cancelled build reports CANCELLED_EXPANDING
				// even if it returned a Playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(/*filename*/null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded instance, before currentPlaylist is
					// swapped below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
					this.broadcaster.sendBroadcast(broadcast);
					// The save runs after the PLAYLIST_EXPANDED broadcast. The status moves from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/*filename*/null, playlistId);
					return;
				}
			} else { // UnexpandedPlaylist == null.
				// Expansion needs a Playlist already set, for example by an earlier LOAD.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(/*filename*/null, /*playlistId*/null);
				return;
			}
		} else if (SAVE.equals(action)) { // SAVE
			
			// With no current Playlist or no usable filename, savePlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
				intent.getStringExtra(FILENAME)
			);
		} else if (CANCEL.equals(action)) { // CANCEL -- handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so CANCEL takes effect while the worker is still busy with
		// an earlier Intent. That is why the shared fields are volatile.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// Nothing in this instance ever clears the flag again.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		
		// CANCEL is still passed to super, so it is queued and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @return  the Playlist read from the specified file, or null if it is stale, cancelled or
	 *          could not be read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		// Assigned before loading, so a CANCEL can reach this store mid-load.
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			Playlist playlist                  = null;
			try {
				// The time is taken before loading, so time spent reading does not count towards
				// the age.
				final long   currentTimestamp  = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				// When cancelled or failed, the playlist stays null and the status stays
				// LOADING.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long  playlistAge  = currentTimestamp - this.loader.timestamp;
					// Example: with a maximum of 86,400,000 ms and a file stamped 90,000,000 ms
					// ago, the age exceeds the maximum, so the result is STALE. A timestamp in the
					// future gives a negative age, which is also STALE. A maximum of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The Playlist is read only after its age has been accepted.
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						/*
						 * Only update the AudioService Playlist with fresh Playlists.
						 */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// This must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}
	
	/**
	 * @see  #loadPlaylist(String, long).
	 */
	private volatile Playlist.PlaylistStore loader; // instantiated in loadPlaylist() and savePlaylist().
	
	/**
	 * @see  #EXPAND
	 */
	private volatile Playlist.PlaylistBuilder expander; // instantiated when handling EXPAND.
	
	/**
	 * @see  #CANCEL
	 */
	private volatile boolean cancelled;
	
	/**
	 * @param  playlist  may be null.
	 * @param  filename  may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is already SAVING, so onDestroy leaves this store running.
			this.loader = new Playlist.PlaylistStore(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Success returns early. Any IOException falls through to ERROR_SAVING below.
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field feeds this instance's broadcasts. The preference feeds the static checks made from
	 * other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries whatever setStatus stored just before this call.
		broadcast.putExtra(STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename); // May be helpful.
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId); // May be helpful.
		}
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	private LocalBroadcastManager broadcaster;
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			final String statusString = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			// saveStatus only stores enum names. Any other string would make valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this runs on whichever thread called setStatus.
				editor.commit();
			}
		}
	}
}
