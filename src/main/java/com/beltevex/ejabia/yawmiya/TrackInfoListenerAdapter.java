/*
 * Passes the outcome of a track info fetch for one item to the activity: info goes to
 * applyTrackInfo together with that item, while errors only record their text.
 */
package com.beltevex.ejabia.yawmiya;

final class TrackInfoListenerAdapter implements TrackInfoFetcher.TrackInfoListener {
	final Audioplayer_1614092705_18bdb54666 activity;
	final AudioItem item;
	
	TrackInfoListenerAdapter(final Audioplayer_1614092705_18bdb54666 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		Audioplayer_1614092705_18bdb54666.applyTrackInfo(this.activity, this.item, trackInfo);
	}
	
	/**
	 * Keeps the error text only for ERROR_READ and ERROR_OPEN.
	 */
	@Override
	public void onError(final String errorText, final int resultCode) {
		// Any other result code is ignored, so errorDetail keeps whatever it held before.
		if (resultCode == TrackInfoFetcher.ERROR_READ || resultCode == TrackInfoFetcher.ERROR_OPEN) {
			this.activity.errorDetail = errorText;
		}
	}
}
