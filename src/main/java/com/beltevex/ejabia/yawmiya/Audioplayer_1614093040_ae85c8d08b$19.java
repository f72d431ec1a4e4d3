package com.beltevex.ejabia.yawmiya;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be read.
 */
final class Audioplayer_1614093040_ae85c8d08b$19 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 player;

    Audioplayer_1614093040_ae85c8d08b$19(final Audioplayer_1614092705_18bdb54666 this$0) {
        this.player = this$0;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
