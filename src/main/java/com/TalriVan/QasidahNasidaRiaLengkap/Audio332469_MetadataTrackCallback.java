/*
 * Turns one metadata read for a playlist item into the activity's track info dialog. The callback
 * keeps the activity and item it was built with, so a result is always shown against the item that
 * asked for it.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332469_MetadataTrackCallback implements MetadataCallback {
    final Audio332469 activity;
    final AudioItem item;

    Audio332469_MetadataTrackCallback(Audio332469 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item, never from the metadata.
        this.activity.removeDialog(3);
        Audio332469.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still gives empty strings, not nulls, for artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio332469.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        // prepareTrackInfo runs after the fields are set here, while the fallback runnable calls
        // it before setting them.
        Audio332469.prepareTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
