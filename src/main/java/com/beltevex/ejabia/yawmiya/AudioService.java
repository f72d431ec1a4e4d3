package com.beltevex.ejabia.yawmiya;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track at a time of the playlist it keeps, with MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	/** Plays track EXTRA_TRACK of the playlist, from EXTRA_PATH when it is given (a cached copy). */
	static final String ACTION_PLAY = "com.beltevex.ejabia.yawmiya.AudioService.action.PLAY";
	/** Stops and resets the player. */
	static final String ACTION_STOP = "com.beltevex.ejabia.yawmiya.AudioService.action.STOP";
	static final String EXTRA_TRACK = "com.beltevex.ejabia.yawmiya.extra.TRACK";
	static final String EXTRA_PATH = "com.beltevex.ejabia.yawmiya.extra.PATH";

	/** The playlist a manager handed over; without one the player's manager's current playlist is played. */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	/** The managers hand over fresh playlists only. */
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	/** Comes with the expanded playlist just before it becomes the manager's current one. */
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		final Playlist held = playlist;
		return held != null ? held : Audioplayer_1614092705_18bdb54666_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final Playlist current = getPlaylist();
			final int track = intent.getIntExtra(EXTRA_TRACK, -1);
			if (current != null && track >= 0 && track < current.files.length) {
				final String path = intent.getStringExtra(EXTRA_PATH);
				play(path != null && path.length() > 0 ? path : current.files[track]);
			}
		} else if (ACTION_STOP.equals(action) && this.player != null) {
			this.player.stop();
			this.player.reset();
		}
		return START_NOT_STICKY;
	}

	private void play(final String source) {
		if (this.player == null) {
			this.player = new MediaPlayer();
			this.player.setOnPreparedListener(this);
		}
		this.player.reset();
		try {
			this.player.setDataSource(source);
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "Unable to play " + source, e);
			this.player.reset();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onDestroy() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
