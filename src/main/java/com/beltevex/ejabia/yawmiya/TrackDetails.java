package com.beltevex.ejabia.yawmiya;

/**
 * The tags read from a track.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String genre;

	TrackDetails(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
