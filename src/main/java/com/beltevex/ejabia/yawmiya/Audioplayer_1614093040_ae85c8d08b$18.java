package com.beltevex.ejabia.yawmiya;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are
 * emptied so no earlier track's values remain.
 */
final class Audioplayer_1614093040_ae85c8d08b$18 implements Runnable {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$18(final Audioplayer_1614092705_18bdb54666 this$0, final AudioItem val$item) {
        this.player = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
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
        player.showDialog(2);
    }
}
