/*
 * Posted when a track's metadata cannot be read: it swaps the progress dialog for the track info
 * dialog and fills that dialog from the playlist item alone. It writes the activity's track info
 * fields directly before asking the activity to show them.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332469_FallbackTrackInfoRunnable implements Runnable {
    final Audio332469 activity;
    final AudioItem item;

    Audio332469_FallbackTrackInfoRunnable(Audio332469 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are filled. Every other
        // field is blank.
        this.activity.removeDialog(3);
        Audio332469.resetTrackInfo(this.activity);
        Audio332469.prepareTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio332469.refreshTrackInfo(this.activity);
        // showingTrackInfo is set just before showDialog(2), so it is already true when the dialog
        // is prepared.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
