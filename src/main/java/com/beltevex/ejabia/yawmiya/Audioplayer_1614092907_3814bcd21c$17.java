package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614092907_3814bcd21c$17 implements DetailsCallback {
    private final Audioplayer_1614092705_18bdb54666 activity;
    private final AudioItem item;

    Audioplayer_1614092907_3814bcd21c$17(final Audioplayer_1614092705_18bdb54666 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onDetails(final TrackDetails trackDetails) {
        // The progress dialog is removed before the details dialog is shown, so both never stay
        // up together.
        this.activity.removeDialog(Audioplayer_1614092705_18bdb54666.DIALOG_PROGRESS);
        Audioplayer_1614092705_18bdb54666.clearTrackDetails(this.activity);
        this.activity.trackTitle = this.item.title;
        // Without details, album, artist and genre become empty strings rather than keeping values
        // from a previous track.
        if (trackDetails != null) {
            this.activity.album = trackDetails.album;
            this.activity.artist = trackDetails.artist;
            this.activity.genre = trackDetails.genre;
        }
        else {
            this.activity.album = "";
            this.activity.artist = "";
            this.activity.genre = "";
        }
        // The comment is always blank; no source fills it.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1614092705_18bdb54666.updateDisplay(this.activity);
        // Marked ready only after every field and updateDisplay() are done, so resetPlayback()
        // sees complete data.
        this.activity.ready = true;
        Audioplayer_1614092705_18bdb54666.resetPlayback(this.activity);
        this.activity.showDialog(Audioplayer_1614092705_18bdb54666.DIALOG_DETAILS);
    }
}
