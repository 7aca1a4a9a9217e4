/*
 * Runnable that fills the owner's track-info fields from one AudioItem, with no downloaded
 * metadata, and opens dialog 2. The owner and item are captured at construction.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332474_FallbackTrackInfoRunnable implements Runnable {
    final Audio332474 owner;
    final AudioItem item;

    Audio332474_FallbackTrackInfoRunnable(final Audio332474 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 from the item alone: only its title and description are filled, and every
        // other field is blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // prepareTrackInfo runs before the fields are set here, whereas the metadata callback
        // calls it after setting them.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
