package com.beltevex.ejabia.yawmiya;

/**
 * A track as the details dialog shows it: its title, and the path it is read from (the cached
 * file when there is one, else its URL).
 */
final class AudioItem {
	final String title;
	final String path;

	AudioItem(final String title, final String path) {
		this.title = title;
		this.path = path;
	}
}
