package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477$17
implements MetadataCallback{
	final Audio332477 this$0;
	final AudioItem item;

	Audio332477$17(
			final Audio332477 this$0, 
			final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = ""; //$NON-NLS-1$
			this.this$0.trackInfoAlbum = ""; //$NON-NLS-1$
			this.this$0.trackInfoYear = ""; //$NON-NLS-1$
		}
		// Title and description always come from item, and the Shoutcast field is always blanked
		// on this path.
		this.this$0.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.this$0.trackInfoDescription = item.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		// Here resetTrackInfoState runs after showingTrackInfo is set, not before the fields are
		// filled.
		this.this$0.resetTrackInfoState();
		this.this$0.showDialog(2);
	}
}
