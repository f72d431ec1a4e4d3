package com.beltevex.ejabia.yawmiya;

/**
 * Fills the player's info fields from the loaded details, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1614093040_ae85c8d08b$17 implements DetailsCallback {
    final Audioplayer_1614093040_ae85c8d08b player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$17(final Audioplayer_1614093040_ae85c8d08b this$0, final AudioItem val$item) {
        this.player = this$0;
        this.item = val$item;
    }

    @Override
    public final void onDetailsReady(final TrackDetails trackDetails) {
        player.removeDialog(3);
        Audioplayer_1614093040_ae85c8d08b.access$5300(player);
        player.infoTitle = item.title;
        // Null details give empty strings, so values from an earlier track are not left showing.
        if (trackDetails != null) {
            player.infoArtist = trackDetails.artist;
            player.infoAlbum = trackDetails.album;
            player.infoYear = trackDetails.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        // The comment is always cleared, because details never supply one.
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1614093040_ae85c8d08b.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1614093040_ae85c8d08b.access$5500(player);
        player.showDialog(2);
    }
}
