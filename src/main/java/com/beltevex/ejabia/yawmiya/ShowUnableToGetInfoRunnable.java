package com.beltevex.ejabia.yawmiya;

import android.widget.Toast;

/**
 * Only removes the progress dialog and shows a long toast. The track fields are left as they were.
 */
final class ShowUnableToGetInfoRunnable implements Runnable {
	final Audioplayer_1614092705_18bdb54666 activity;
	
	ShowUnableToGetInfoRunnable(final Audioplayer_1614092705_18bdb54666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
