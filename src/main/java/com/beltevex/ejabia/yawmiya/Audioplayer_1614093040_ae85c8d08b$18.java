package com.beltevex.ejabia.yawmiya;

/**
 * Shows the details dialog with only the item's title and path. Artist, album, genre and comment are
 * emptied so no earlier track's values remain.
 */
final class Audioplayer_1614093040_ae85c8d08b$18 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$18(final Audioplayer_1614092705_18bdb54666 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the details dialog is shown.
        player.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Audioplayer_1614092705_18bdb54666.clearTrackDetails(player);
        Audioplayer_1614092705_18bdb54666.resetPlayback(player);
        player.trackTitle = item.title;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.trackComment = "";
        player.trackPath = item.path;
        Audioplayer_1614092705_18bdb54666.updateDisplay(player);
        player.ready = true;
        player.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
    }
}
