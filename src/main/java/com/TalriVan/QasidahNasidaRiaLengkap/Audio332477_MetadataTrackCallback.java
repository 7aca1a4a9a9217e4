/*
 * Fills and opens the track-info dialog of an Audio332477 screen when metadata for one AudioItem
 * arrives. Dialog 3 is closed and the old info cleared. The title and description come from the
 * item, while artist, album and year come from the TrackInfo when there is one. The views are
 * refreshed and dialog 2 is shown last.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477_MetadataTrackCallback
implements MetadataCallback{
	final Audio332477 activity;
	final AudioItem item;

	Audio332477_MetadataTrackCallback(
			final Audio332477 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			// Values are copied from trackInfo as they are; a null artist, album or year inside a
			// non-null trackInfo is passed on unchanged.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = ""; //$NON-NLS-1$
			this.activity.trackInfoAlbum = ""; //$NON-NLS-1$
			this.activity.trackInfoYear = ""; //$NON-NLS-1$
		}
		// Title and description always come from item, and the Shoutcast field is always blanked
		// on this path.
		this.activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.activity.trackInfoDescription = item.description;
		this.activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		// Here resetTrackInfoState runs after showingTrackInfo is set, not before the fields are
		// filled.
		this.activity.resetTrackInfoState();
		// Dialog 2 opens only after every field, the flag and the reset are done.
		this.activity.showDialog(2);
	}
}
