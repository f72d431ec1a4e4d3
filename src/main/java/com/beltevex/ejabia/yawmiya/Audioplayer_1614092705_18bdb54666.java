/*
 * Shows the current playlist of the playlist manager in a grid and labels each track with its
 * state from the bound AudioCacheService. It sends play and stop requests to AudioService.
 * onCreate registers the local receivers, starts and binds the cache service, and asks for the
 * playlist to be loaded. A NOT_LOADED reply leads to expanding the playlist from resources. Track
 * details are read on a fetcher thread, and the static helpers copy the result into this
 * activity's fields and the details dialog.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player: the playlist's tracks in a grid, each with its cache status. A tap plays a track; a
 * long press offers its details and its download.
 */
public class Audioplayer_1614092705_18bdb54666 extends Activity {
	/**
	 * Used both for loading and for saving after expansion, so the next start finds the expanded
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String CACHE_FILENAME = "audio_cache";
	/**
	 * Extra names are this prefix followed by a suffix such as "FILENAME".
	 */
	private static final String PLAYLIST_EXTRA = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.";
	private static final String CACHE_ACTION = "com.beltevex.ejabia.yawmiya.AudioCache.action.";
	private static final String CACHE_BROADCAST = "com.beltevex.ejabia.yawmiya.AudioCache.broadcast.";
	private static final int GRID_COLUMNS = 2;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_DETAILS = 2;
	static final int DIALOG_PROGRESS = 3;
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_CANCEL_DOWNLOAD = 3;
	private static final int MENU_DELETE_DOWNLOAD = 4;
	private static final int MENU_SETTINGS = 5;

	/** What the details dialog shows of the track. */
	String trackTitle = "";
	String artist = "";
	String album = "";
	String genre = "";
	String trackComment = "";
	String trackPath = "";
	boolean ready;
	/** The last message of a track whose info could not be read. */
	String errorDetail;

	/**
	 * Built by updateDisplay and read whenever the details dialog is created or shown again.
	 */
	private String detailsText = "";
	/**
	 * Null until the details dialog is first created; once set, updateDisplay updates its message
	 * in place.
	 */
	private AlertDialog detailsDialog;
	private RecyclerView grid;
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Null until the service connects and again after it disconnects; the grid and sourceOf then
	 * show no cache state.
	 */
	private AudioCacheService cacheService;
	/**
	 * Adapter position of the row whose context menu is open, read later when one of its items is
	 * chosen.
	 */
	private int contextTrack;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Assumes the cache service's binder is a ServiceBinder; the cast is unchecked.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFilename(CACHE_FILENAME);
			// Rows bound before the connection show a blank status, so every row is bound again.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
		}
	};

	/** Shows the playlist once loaded or expanded; expands it from the resources when none was loaded. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Matches on the suffix because the action begins with the manager's prefix.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The message extra is optional; every cache broadcast, with or without it, makes all
			// rows bind again.
			final String message = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.ERROR_MESSAGE");
			if (message != null && message.length() > 0) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		this.grid = (RecyclerView) findViewById(R.id.track_grid);
		this.grid.setAdapter(this.adapter);

		final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		final IntentFilter playlistFilter = new IntentFilter();
		// Each action is the manager's prefix plus "broadcast." plus the name, matching what
		// playlistReceiver tells apart.
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED" }) {
			playlistFilter.addAction(Audioplayer_1614092705_18bdb54666_PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(this.playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter();
		for (final String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR" }) {
			cacheFilter.addAction(CACHE_BROADCAST + name);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(this.cacheReceiver, cacheFilter);

		// Being started as well as bound keeps the service running after onDestroy unbinds it,
		// until it is stopped.
		final Intent cache = new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class);
		startService(cache);
		bindService(cache, this.cacheConnection, BIND_AUTO_CREATE);
		// The reply arrives as one of the three playlist broadcasts registered above.
		startService(Audioplayer_1614092705_18bdb54666_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	/** A new layout manager fits the columns to the grid's width and the current settings. */
	@Override
	protected void onStart() {
		super.onStart();
		this.grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
	}

	@Override
	protected void onStop() {
		// Runs each time the activity leaves view, so cache changes are saved without waiting for
		// onDestroy.
		final Intent save = new Intent(CACHE_ACTION + "SAVE_CACHE", null, this, AudioCacheService.class);
		save.putExtra("com.beltevex.ejabia.yawmiya.extra.ONLY_IF_CHANGED", true);
		startService(save);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		broadcasts.unregisterReceiver(this.playlistReceiver);
		broadcasts.unregisterReceiver(this.cacheReceiver);
		// Pairs with the bindService call in onCreate.
		unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/**
	 * Makes the unexpanded playlist current and has the manager expand it from the string arrays,
	 * then save it, so that the next start loads it.
	 */
	private void expandPlaylist() {
		// An unexpanded playlist that holds only the id and title from the string resources.
		Audioplayer_1614092705_18bdb54666_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
				getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
		final Intent expand = new Intent(Audioplayer_1614092705_18bdb54666_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audioplayer_1614092705_18bdb54666_PlaylistManager.class);
		// The four arrays are passed as resource ids, and the manager reads the track data from
		// them.
		expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
		expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
		expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		startService(expand);
	}

	/** The track's cached file when there is one, else its URL. */
	private String sourceOf(final String url) {
		// Falls back to the URL when the service is not bound or the file is not cached.
		return this.cacheService != null && this.cacheService.isCached(url) ? this.cacheService.getFilePath(url) : url;
	}

	private void play(final int track) {
		final Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK, track);
		final String url = Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist().files[track];
		// The path extra goes only with a cached file; without it AudioService plays files[track]
		// of its own playlist.
		if (this.cacheService != null && this.cacheService.isCached(url)) {
			play.putExtra(AudioService.EXTRA_PATH, this.cacheService.getFilePath(url));
		}
		startService(play);
	}

	private void showTrackInfo(final Playlist playlist, final int track) {
		final AudioItem item = new AudioItem(playlist.titles[track], sourceOf(playlist.files[track]));
		// The progress dialog is shown before the fetcher thread starts, so it is already up when
		// the listener reports.
		showDialog(DIALOG_PROGRESS);
		new TrackInfoFetcher(item.path, new TrackInfoListenerAdapter(this, item)).start();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The long-pressed row's position is kept, because onContextItemSelected is not given the
		// view.
		this.contextTrack = this.grid.getChildAdapterPosition(view);
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
		menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.cancel_download);
		menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// All four track actions act on the contextTrack position saved when the menu was built.
		final Playlist playlist = Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist();
		final String url = playlist.files[this.contextTrack];
		switch (menuItem.getItemId()) {
		case MENU_TRACK_INFO:
			showTrackInfo(playlist, this.contextTrack);
			return true;
		case MENU_DOWNLOAD:
			this.cacheService.downloadFile(url);
			return true;
		case MENU_CANCEL_DOWNLOAD:
			this.cacheService.cancelDownload(url);
			return true;
		case MENU_DELETE_DOWNLOAD:
			this.cacheService.deleteCachedFile(url);
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		if (menuItem.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The activity creates each managed dialog once per id and calls onPrepareDialog every
		// time it is shown again.
		if (id == DIALOG_DETAILS) {
			this.detailsDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(this.detailsText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return this.detailsDialog;
		}
		if (id == DIALOG_PROGRESS) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/** The details dialog shows the current details each time it opens. */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_DETAILS) {
			((AlertDialog) dialog).setMessage(this.detailsText);
		}
	}

	/**
	 * Empties every detail shown in the dialog and clears ready.
	 */
	static void clearTrackDetails(final Audioplayer_1614092705_18bdb54666 a) {
		a.trackTitle = "";
		a.artist = "";
		a.album = "";
		a.genre = "";
		a.trackComment = "";
		a.trackPath = "";
		a.ready = false;
	}

	/** Puts the details into the details dialog's text, one labelled line for each that is not empty. */
	static void updateDisplay(final Audioplayer_1614092705_18bdb54666 a) {
		// For example, with only artist "X" and path "/p" set, the text is two labelled lines with
		// one newline between them and no leading newline.
		final StringBuilder text = new StringBuilder();
		final String[] values = { a.trackTitle, a.artist, a.album, a.genre, a.trackComment, a.trackPath };
		final int[] labels = { R.string.detail_title, R.string.detail_artist, R.string.detail_album,
				R.string.detail_genre, R.string.detail_comment, R.string.detail_path };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				// Each label resource is a format string that takes its value as the single
				// argument.
				text.append(text.length() > 0 ? "\n" : "").append(a.getString(labels[i], values[i]));
			}
		}
		a.detailsText = text.toString();
		// The dialog may already be open, so its message is updated in place as well.
		if (a.detailsDialog != null) {
			a.detailsDialog.setMessage(a.detailsText);
		}
	}

	/** Stops what AudioService plays and resets its player. */
	static void resetPlayback(final Audioplayer_1614092705_18bdb54666 a) {
		a.startService(new Intent(AudioService.ACTION_STOP, null, a, AudioService.class));
	}

	/**
	 * Called on the fetcher's thread; shows the result on the UI thread: a toast without info, the
	 * title and path without tags, else the details.
	 */
	static void applyTrackInfo(final Audioplayer_1614092705_18bdb54666 a, final AudioItem item, final TrackInfo info) {
		// A null info leads to the unable-to-get-info toast, a null details field leads to title
		// and path only, and anything else leads to the full details; all three run on the UI
		// thread.
		if (info == null) {
			a.runOnUiThread(new ShowUnableToGetInfoRunnable(a));
		} else if (info.details == null) {
			a.runOnUiThread(new ShowTrackDetailsRunnable(a, item));
		} else {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new DetailsCallbackHandler(a, item).onDetails(info.details);
				}
			});
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView status;

		TrackHolder(final View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.track_title);
			this.status = (TextView) view.findViewById(R.id.track_status);
			view.setOnClickListener(this);
			// Each row registers for the context menu, and onCreateContextMenu learns the track
			// from the row's view.
			registerForContextMenu(view);
		}

		@Override
		public void onClick(final View view) {
			play(getAdapterPosition());
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
		}

		@Override
		public void onBindViewHolder(final TrackHolder holder, final int position) {
			// The playlist is not null here, because getItemCount returns 0 rows without one.
			final Playlist playlist = Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist();
			holder.title.setText(playlist.titles[position]);
			holder.status.setText("");
			if (cacheService != null) {
				final CacheItem item = cacheService.getItem(playlist.files[position]);
				// A cached file takes priority over the stored status, so a cached item whose
				// status is READY shows as DOWNLOADED.
				final CacheItem.Status status = item.cached ? CacheItem.Status.DOWNLOADED : item.status;
				// The cache_status array is indexed by ordinal, so its entries must follow the
				// enum's order of six, from READY to ERROR.
				holder.status.setText(getResources().getStringArray(R.array.cache_status)[status.ordinal()]);
			}
		}

		@Override
		public int getItemCount() {
			final Playlist playlist = Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist();
			// A null playlist gives an empty grid.
			return playlist == null ? 0 : playlist.files.length;
		}
	}
}
