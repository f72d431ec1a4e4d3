/*
 * Fills the activity's track fields from the item alone, blanking artist, album, genre and
 * comment, then refreshes the display, marks the activity ready and opens the details dialog, with
 * no fetched details involved.
 */
package com.beltevex.ejabia.yawmiya;

/**
 * Shows the details dialog with only the title and path of the item.
 */
final class ShowTrackDetailsRunnable implements Runnable {
	final Audioplayer_1614092705_18bdb54666 activity;
	final AudioItem item;
	
	ShowTrackDetailsRunnable(final Audioplayer_1614092705_18bdb54666 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
		Audioplayer_1614092705_18bdb54666.clearTrackDetails(this.activity);
		// Playback is reset right after the old details are cleared and before any field is filled
		// in.
		Audioplayer_1614092705_18bdb54666.resetPlayback(this.activity);
		this.activity.trackTitle     = this.item.title;
		this.activity.artist         = "";
		this.activity.album          = "";
		this.activity.genre          = "";
		this.activity.trackComment   = "";
		this.activity.trackPath      = this.item.path;
		Audioplayer_1614092705_18bdb54666.updateDisplay(this.activity);
		
		// ready is set only after the display shows this item, just before the dialog opens.
		this.activity.ready = true;
		this.activity.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
	}
}
