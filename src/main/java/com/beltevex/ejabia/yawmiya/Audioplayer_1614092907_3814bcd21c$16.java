/*
 * Relays a track-info fetch for one audio item back to the player activity it was built with,
 * either by applying the result or by storing an error message.
 */
package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614092907_3814bcd21c$16 implements TrackInfoFetcher.TrackInfoListener {
    private final Audioplayer_1614092705_18bdb54666 activity;
    private final AudioItem item;

    Audioplayer_1614092907_3814bcd21c$16(final Audioplayer_1614092705_18bdb54666 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Passes along the captured activity and item, since this listener holds no other state.
        Audioplayer_1614092705_18bdb54666.applyTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only ERROR_READ and ERROR_OPEN record the message; every other error code is ignored.
        if (code == TrackInfoFetcher.ERROR_READ || code == TrackInfoFetcher.ERROR_OPEN) {
            this.activity.errorDetail = message;
        }
    }
}
