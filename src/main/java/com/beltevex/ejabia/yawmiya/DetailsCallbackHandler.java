package com.beltevex.ejabia.yawmiya;

final class DetailsCallbackHandler implements DetailsCallback {
	final Audioplayer_1614092705_18bdb54666 activity;
	final AudioItem item;
	
	DetailsCallbackHandler(final Audioplayer_1614092705_18bdb54666 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills in the track details, empty where none were found, and shows the details dialog.
	 */
	@Override
	public final void onDetails(final TrackDetails trackDetails) {
		// The progress dialog is removed and old details cleared before the new ones are filled in.
		this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
		Audioplayer_1614092705_18bdb54666.clearTrackDetails(this.activity);
		
		this.activity.trackTitle = this.item.title;
		// Without details, the fields become empty strings rather than null.
		if (trackDetails != null) {
			this.activity.artist     = trackDetails.artist;
			this.activity.album      = trackDetails.album;
			this.activity.genre      = trackDetails.genre;
		} else {
			this.activity.artist     = "";
			this.activity.album      = "";
			this.activity.genre      = "";
		}
		this.activity.trackComment   = "";
		this.activity.trackPath      = this.item.path;
		Audioplayer_1614092705_18bdb54666.updateDisplay(this.activity);
	
		// ready is set only after the display is updated, and before playback is reset and the
		// details dialog is shown.
		this.activity.ready = true;
		Audioplayer_1614092705_18bdb54666.resetPlayback(this.activity);
		this.activity.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
	}
}
