/*
 * Runs the details callback for the captured player and item: it closes the progress dialog,
 * resets the info fields, fills them from the details, marks the player ready and opens the
 * details dialog.
 */
package com.beltevex.ejabia.yawmiya;

/**
 * Fills the player's info fields from the loaded details, then swaps the progress dialog
 * for the details dialog.
 */
final class Audioplayer_1614093040_ae85c8d08b$17 implements DetailsCallback {
    final Audioplayer_1614092705_18bdb54666 player;
    final AudioItem item;

    Audioplayer_1614093040_ae85c8d08b$17(final Audioplayer_1614092705_18bdb54666 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDetails(final TrackDetails trackDetails) {
        player.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Audioplayer_1614092705_18bdb54666.clearTrackDetails(player);
        player.trackTitle = item.title;
        // Null details still lead to the dialog being shown, with artist, album and genre set to
        // empty strings so nothing from an earlier track remains.
        if (trackDetails != null) {
            player.artist = trackDetails.artist;
            player.album = trackDetails.album;
            player.genre = trackDetails.genre;
        } else {
            player.artist = "";
            player.album = "";
            player.genre = "";
        }
        player.trackComment = "";
        player.trackPath = item.path;
        Audioplayer_1614092705_18bdb54666.updateDisplay(player);
        // The player is marked ready after the display is refreshed and before resetPlayback and
        // the dialog run.
        player.ready = true;
        Audioplayer_1614092705_18bdb54666.resetPlayback(player);
        player.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
    }
}
