package com.beltevex.ejabia.yawmiya;

final class Audioplayer_1614092907_3814bcd21c$18 implements Runnable {
    private final Audioplayer_1614092907_3814bcd21c activity;
    private final AudioItem item;

    Audioplayer_1614092907_3814bcd21c$18(final Audioplayer_1614092907_3814bcd21c audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearDetails();
        // Unlike the details callback, refresh runs before the fields are set and before
        // detailsReady becomes true.
        this.activity.refreshDetails();
        this.activity.detailsName = this.item.name;
        // Used when no details are available: only the name and path come from the item.
        this.activity.detailsAlbum = "";
        this.activity.detailsArtist = "";
        this.activity.detailsGenre = "";
        this.activity.detailsComment = "";
        this.activity.detailsPath = this.item.path;
        this.activity.updateDetails();
        this.activity.detailsReady = true;
        this.activity.showDialog(2);
    }
}
