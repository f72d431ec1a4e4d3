package com.beltevex.ejabia.yawmiya;

/**
 * Fills the player's info fields from the loaded details, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1614093040_ae85c8d08b$17 implements DetailsCallback {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$17(final Audioplayer_1614092705_18bdb54666 this$0, final AudioItem val$item) {
        this.player = this$0;
        this.item = val$item;
    }

    @Override
    public final void onDetails(final TrackDetails trackDetails) {
        player.removeDialog(3);
        Audioplayer_1614092705_18bdb54666.clearTrackDetails(player);
        player.trackTitle = item.title;
        // Null details give empty strings, so values from an earlier track are not left showing.
        if (trackDetails != null) {
            player.artist = trackDetails.artist;
            player.album = trackDetails.album;
            player.genre = trackDetails.genre;
        } else {
            player.artist = "";
            player.album = "";
            player.genre = "";
        }
        // The comment is always cleared, because details never supply one.
        player.trackComment = "";
        player.trackPath = item.path;
        Audioplayer_1614092705_18bdb54666.updateDisplay(player);
        player.ready = true;
        Audioplayer_1614092705_18bdb54666.resetPlayback(player);
        player.showDialog(2);
    }
}
