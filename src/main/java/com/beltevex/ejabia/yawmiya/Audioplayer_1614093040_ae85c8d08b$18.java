package com.beltevex.ejabia.yawmiya;

/**
 * Shows dialog 2 with only the item's title and location. Artist, album, year and comment are
 * emptied so no earlier track's values remain.
 */
final class Audioplayer_1614093040_ae85c8d08b$18 implements Runnable {
    final Audioplayer_1614093040_ae85c8d08b player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$18(final Audioplayer_1614093040_ae85c8d08b this$0, final AudioItem val$item) {
        this.player = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        Audioplayer_1614093040_ae85c8d08b.access$5300(player);
        Audioplayer_1614093040_ae85c8d08b.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1614093040_ae85c8d08b.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
