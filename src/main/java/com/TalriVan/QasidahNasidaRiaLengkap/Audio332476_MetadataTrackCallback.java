/*
 * Callback that builds dialog 2 from one AudioItem and the TrackInfo returned for it, storing the
 * values in the activity's trackInfo fields. clearInfoTask runs before the fields are written and
 * resetTrackInfoScroll runs after them, just before the dialog opens.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332476_MetadataTrackCallback implements MetadataCallback {

    /**
     * @param activity the outer {@link Audio332476}
     * @param item the {@link AudioItem} whose track info we are reading
     */
    Audio332476_MetadataTrackCallback(Audio332476 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown at the end.
        this.activity.removeDialog(3);
        this.activity.clearInfoTask();
        // Title and description always come from the item, not from trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            // A non-null TrackInfo is copied field by field as it is, so its own null artist,
            // album or year stays null.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches, and nothing from trackInfo fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // updateTrackInfo is called only after all six fields are assigned for this item.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // The activity fields are filled in before showDialog, so dialog 2 is built from these
        // values.
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }

    /**
     * This class's outer class {@link Audio332476}
     */
    final Audio332476 activity;
    
    /**
     * the {@link AudioItem} whose track info we are reading
     */
    final AudioItem item;
}
