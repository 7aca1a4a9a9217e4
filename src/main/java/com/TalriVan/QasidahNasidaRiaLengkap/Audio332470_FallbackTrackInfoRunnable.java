/*
 * Fills the activity's track info fields from the playlist item alone and opens the info dialog,
 * for when no metadata can be read. Artist, album, year and shoutcast are set to empty strings, so
 * nothing from an earlier track shows.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332470_FallbackTrackInfoRunnable implements Runnable {

     final Audio332470 audio;

     final AudioItem item;

    Audio332470_FallbackTrackInfoRunnable(Audio332470 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Unlike the metadata callback,
        // prepareTrackInfoView runs before the fields are set.
        audio.removeDialog(3);
        Audio332470.clearTrackInfo(audio);
        Audio332470.prepareTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio332470.updateTrackInfoViews(audio);
        // The flag is raised just before showDialog(2), so it is true while the dialog is
        // prepared.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
