/*
 * Runnable that closes dialog 3 and opens dialog 2 using only the AudioItem it was built with. It
 * puts the item's title and description into the activity's info fields and puts blank strings
 * into artist, album, year and extra.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473_FallbackTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        // Same as the metadata callback without metadata: only title and description are filled
        // in, and the others are blanked.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // resetTrackInfoState runs here before the fields are set, whereas the metadata callback
        // calls it after setting them.
        activity.resetTrackInfoState();
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoExtra = "";
        activity.infoDescription = audioItem.description;
        activity.updateTrackInfoFields();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }

    Audio332473_FallbackTrackInfoRunnable(final Audio332473 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
        return;
    }

    final Audio332473 activity;
    final AudioItem audioItem;
}
