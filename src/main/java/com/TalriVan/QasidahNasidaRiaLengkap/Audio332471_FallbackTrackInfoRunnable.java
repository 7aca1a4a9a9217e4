/*
 * Shows the track info dialog for an item whose metadata could not be read, using only the item's
 * own title and description. Every other track info field is set to an empty string, so no value
 * from a previous item is left.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332471_FallbackTrackInfoRunnable implements Runnable {

     final Audio332471 audio;

     final AudioItem item;

    Audio332471_FallbackTrackInfoRunnable(Audio332471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Unlike the metadata callback,
        // prepareTrackInfoView runs before the fields are set.
        audio.removeDialog(3);
        Audio332471.clearTrackInfo(audio);
        Audio332471.prepareTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio332471.updateTrackInfoViews(audio);
        // showingTrackInfo turns true just before showDialog(2), so the dialog sees it set while
        // it is prepared.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
