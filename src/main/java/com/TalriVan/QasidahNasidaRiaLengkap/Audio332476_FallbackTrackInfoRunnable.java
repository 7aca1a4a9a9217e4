/*
 * Runnable that opens the track-info dialog for one AudioItem without any metadata. The activity's
 * fields get the item's title and description and empty strings for artist, album, year and
 * shoutcast. clearInfoTask is called on the activity before anything else is changed.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332476_FallbackTrackInfoRunnable implements Runnable {

    /**
     * @param activity the {@link Audio332476}
     * @param item {@link AudioItem} whose metadata we are reading
     */
    Audio332476_FallbackTrackInfoRunnable(Audio332476 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    @SuppressWarnings ("deprecation")
    public final void run() {
        // Same outcome as a null trackInfo in Audio332476_MetadataTrackCallback. The scroll
        // position is reset before the fields are set, not after.
        this.activity.removeDialog(3);
        this.activity.clearInfoTask();
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // updateTrackInfo is called once every field, the blanks included, has been assigned for
        // this item.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // The fields above must be set first, because dialog 2 reads them.
        this.activity.showDialog(2);
    }

    /**
     * The outer class {@link Audio332476}
     */
    final Audio332476 activity;
    
    /**
     * {@link AudioItem} whose metadata we read
     */
    final AudioItem item;
}
