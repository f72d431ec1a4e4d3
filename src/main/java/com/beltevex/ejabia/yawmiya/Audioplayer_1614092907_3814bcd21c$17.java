package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614092907_3814bcd21c$17 implements DetailsCallback {
    private final Audioplayer_1614092907_3814bcd21c activity;
    private final AudioItem item;

    Audioplayer_1614092907_3814bcd21c$17(final Audioplayer_1614092907_3814bcd21c audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown, so both never stay up together.
        this.activity.removeDialog(3);
        this.activity.clearDetails();
        this.activity.detailsName = this.item.name;
        // Without details, album, artist and genre become empty strings rather than keeping values
        // from a previous track.
        if (trackDetails != null) {
            this.activity.detailsAlbum = trackDetails.album;
            this.activity.detailsArtist = trackDetails.artist;
            this.activity.detailsGenre = trackDetails.genre;
        }
        else {
            this.activity.detailsAlbum = "";
            this.activity.detailsArtist = "";
            this.activity.detailsGenre = "";
        }
        // The comment is always blank; no source fills it.
        this.activity.detailsComment = "";
        this.activity.detailsPath = this.item.path;
        this.activity.updateDetails();
        // Marked ready only after every field and updateDetails() are done, so refreshDetails()
        // sees complete data.
        this.activity.detailsReady = true;
        this.activity.refreshDetails();
        this.activity.showDialog(2);
    }
}
