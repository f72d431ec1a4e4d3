/*
 * Receives the tag details read for a track.
 */
package com.beltevex.ejabia.yawmiya;

interface DetailsCallback {
	void onDetails(TrackDetails trackDetails);
}
