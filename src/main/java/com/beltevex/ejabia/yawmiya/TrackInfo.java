package com.beltevex.ejabia.yawmiya;

/**
 * What was read from a track: its details, or null when it has no such tags.
 */
final class TrackInfo {
	final TrackDetails details;

	TrackInfo(final TrackDetails details) {
		this.details = details;
	}
}
