/*
 * Bridges TrackInfoFetcher callbacks to the player it captured: info is applied to the stored
 * item, and the message of certain error codes is kept in errorDetail.
 */
package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614093040_ae85c8d08b$16 implements TrackInfoFetcher.TrackInfoListener {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$16(final Audioplayer_1614092705_18bdb54666 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The captured item is passed along, so the info is applied to the track that started this
        // request.
        Audioplayer_1614092705_18bdb54666.applyTrackInfo(player, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only ERROR_READ and ERROR_OPEN are kept. Any other code leaves errorDetail as it was.
        if (code == TrackInfoFetcher.ERROR_READ || code == TrackInfoFetcher.ERROR_OPEN) {
            player.errorDetail = message;
        }
    }
}
