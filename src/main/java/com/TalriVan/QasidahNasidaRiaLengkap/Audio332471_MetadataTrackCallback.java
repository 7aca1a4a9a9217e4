/*
 * Takes one metadata read for a playlist item and shows it in the activity's track info dialog.
 * Artist, album and year come from the result when there is one; title and description always come
 * from the stored item.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332471_MetadataTrackCallback implements MetadataCallback {

     final Audio332471 audio;

     final AudioItem item;

    Audio332471_MetadataTrackCallback(Audio332471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are refilled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio332471.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year empty and only
        // title and description taken from the item.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is blanked on every call; this callback never sets it from the
        // metadata.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        Audio332471.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // The view is prepared after the fields are filled here, while the fallback runnable
        // prepares it first.
        Audio332471.prepareTrackInfoView(audio);
        audio.showDialog(2);
    }
}
