/*
 * Callback that receives the metadata result for one AudioItem and copies it into the owner's
 * track-info fields before opening dialog 2. The shoutcast field is always blanked.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332474_MetadataTrackCallback implements MetadataCallback {
    final Audio332474 owner;
    final AudioItem item;

    Audio332474_MetadataTrackCallback(final Audio332474 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are reset before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without metadata the dialog still opens, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            // Values are copied unchanged, so a null field inside a non-null TrackInfo stays null
            // rather than becoming blank.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        // prepareTrackInfo runs after showingTrackInfo is set and just before the dialog opens.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
