/*
 * Fills the player activity's track fields for one audio item when no track details are available,
 * leaving album, artist, genre and comment blank, then shows the details dialog.
 */
package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614092907_3814bcd21c$18 implements Runnable {
    private final Audioplayer_1614092705_18bdb54666 activity;
    private final AudioItem item;

    Audioplayer_1614092907_3814bcd21c$18(final Audioplayer_1614092705_18bdb54666 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so it never stays up under the details dialog.
        this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Audioplayer_1614092705_18bdb54666.clearTrackDetails(this.activity);
        // Unlike the details callback, resetPlayback runs before the fields are set and before
        // ready becomes true.
        Audioplayer_1614092705_18bdb54666.resetPlayback(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.album = "";
        this.activity.artist = "";
        this.activity.genre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1614092705_18bdb54666.updateDisplay(this.activity);
        // ready turns true only after the display update, just before the details dialog appears.
        this.activity.ready = true;
        this.activity.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
    }
}
