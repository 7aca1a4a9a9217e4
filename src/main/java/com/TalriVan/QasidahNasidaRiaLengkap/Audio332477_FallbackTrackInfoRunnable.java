package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477$18 implements Runnable {
	final Audio332477 this$0;
	final AudioItem item;

	Audio332477$18(
			final Audio332477 this$0, 
			final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// resetTrackInfoState runs before the fields are set here, unlike the metadata callback.
		this.this$0.resetTrackInfoState();
		this.this$0.trackInfoTitle = item.title;
		// Only item's title and description are shown. Every other field is blank.
		this.this$0.trackInfoArtist = ""; //$NON-NLS-1$
		this.this$0.trackInfoAlbum = ""; //$NON-NLS-1$
		this.this$0.trackInfoYear = ""; //$NON-NLS-1$
		this.this$0.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.this$0.trackInfoDescription = item.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
