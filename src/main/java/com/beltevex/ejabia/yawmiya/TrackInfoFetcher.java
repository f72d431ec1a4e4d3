/*
 * Reads artist, album and genre from a local path or an HTTP(S) URL on its own thread and reports
 * to the listener on that same thread. A failure to open or to read the source goes to onError
 * with its code and is followed by onTrackInfo(null).
 */
package com.beltevex.ejabia.yawmiya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on its own thread.
 */
final class TrackInfoFetcher extends Thread {
	interface TrackInfoListener {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String message, int code);
	}

	/** The source could not be opened. */
	static final int ERROR_OPEN = -1;
	/** Reading the opened source failed. */
	static final int ERROR_READ = -3;

	private final String source;
	private final TrackInfoListener listener;

	TrackInfoFetcher(final String source, final TrackInfoListener listener) {
		super("TrackInfoFetcher");
		this.source = source;
		this.listener = listener;
	}

	@Override
	public void run() {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				// Network sources go through the overload that takes request headers, here an
				// empty map; any other string is treated as a path.
				if (this.source.startsWith("http://") || this.source.startsWith("https://")) {
					retriever.setDataSource(this.source, new HashMap<String, String>());
				} else {
					retriever.setDataSource(this.source);
				}
			} catch (final RuntimeException e) {
				fail(e, ERROR_OPEN);
				return;
			}
			final TrackInfo info;
			try {
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				// A track with none of the three tags yields a TrackInfo with null details, not a
				// TrackDetails full of nulls.
				info = new TrackInfo(artist == null && album == null && genre == null ? null
						: new TrackDetails(artist, album, genre));
			} catch (final RuntimeException e) {
				fail(e, ERROR_READ);
				return;
			}
			this.listener.onTrackInfo(info);
		} finally {
			try {
				// Releasing in finally frees the retriever on every path, including the early
				// returns after a failure.
				retriever.release();
			} catch (final IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	private void fail(final RuntimeException e, final int code) {
		// String.valueOf turns a null exception message into the text "null".
		this.listener.onError(String.valueOf(e.getMessage()), code);
		this.listener.onTrackInfo(null);
	}
}
