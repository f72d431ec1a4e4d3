/*
 * Ends a track-info attempt on the player activity given to the constructor by removing its
 * progress dialog and showing the unable_to_get_track_info string in a long toast.
 */
package com.beltevex.ejabia.yawmiya;

import android.widget.Toast;

final class Audioplayer_1614092907_3814bcd21c$19 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 activity;

    Audioplayer_1614092907_3814bcd21c$19(final Audioplayer_1614092705_18bdb54666 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
