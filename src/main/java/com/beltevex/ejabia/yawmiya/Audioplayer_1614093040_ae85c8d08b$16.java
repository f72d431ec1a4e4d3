package com.beltevex.ejabia.yawmiya;

/**
 * Forwards loaded track info for the captured item to the player.
 */
final class Audioplayer_1614093040_ae85c8d08b$16 implements TrackInfoFetcher.TrackInfoListener {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$16(final Audioplayer_1614092705_18bdb54666 this$0, final AudioItem val$item) {
        this.player = this$0;
        this.item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audioplayer_1614092705_18bdb54666.applyTrackInfo(player, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int n) {
        // Only codes -3 and -1 are kept. Any other code leaves errorDetail as it was.
        if (n == -3 || n == -1) {
            player.errorDetail = message;
        }
    }
}
