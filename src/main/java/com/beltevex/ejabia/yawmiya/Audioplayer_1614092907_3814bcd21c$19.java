package com.beltevex.ejabia.yawmiya;

import android.widget.Toast;

final class Audioplayer_1614092907_3814bcd21c$19 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 activity;

    Audioplayer_1614092907_3814bcd21c$19(final Audioplayer_1614092705_18bdb54666 audioplayer_1614092907_3814bcd21c) {
        this.activity = audioplayer_1614092907_3814bcd21c;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
