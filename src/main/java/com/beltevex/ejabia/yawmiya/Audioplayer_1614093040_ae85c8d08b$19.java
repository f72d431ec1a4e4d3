package com.beltevex.ejabia.yawmiya;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be read.
 */
final class Audioplayer_1614093040_ae85c8d08b$19 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 player;

    Audioplayer_1614093040_ae85c8d08b$19(final Audioplayer_1614092705_18bdb54666 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
