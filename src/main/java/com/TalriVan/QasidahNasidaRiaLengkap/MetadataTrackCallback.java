/*
 * Fills the owner's track-info fields from received metadata and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * metadata, or are blank when it is null, and shoutcast is always blank.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class MetadataTrackCallback implements MetadataCallback {
	final Audio332475 owner;
	final AudioItem item;

	MetadataTrackCallback(Audio332475 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoLoad();
		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();

		owner.showingTrackInfo = true;
		
		// Scrolling is reset after the fields are written here, the reverse of the fallback
		// runnable's order.
		owner.resetTrackInfoScroll();
		
		owner.showDialog(2);
	}
}
