/*
 * Shows track info built from the item alone: it removes the owner's dialog 3, clears the pending
 * load, resets scrolling, takes title and description from the item, blanks artist, album, year
 * and shoutcast, refreshes the view, then shows dialog 2.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class FallbackTrackInfoRunnable implements Runnable {
	final Audio332475 owner;
	final AudioItem item;

	FallbackTrackInfoRunnable(Audio332475 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The pending load is cleared and the scroll reset before the fields are written.
		owner.clearTrackInfoLoad();
		owner.resetTrackInfoScroll();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
