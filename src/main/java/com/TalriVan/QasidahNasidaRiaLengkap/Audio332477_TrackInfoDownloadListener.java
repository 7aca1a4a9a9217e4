package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477$16
implements DownloadCallbacks.DownloadListener {
	final Audio332477 this$0;
	final AudioItem item;

	Audio332477$16(
			final Audio332477 this$0, 
			final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// Passes the downloaded info to the activity's showTrackInfo for this item.
		this.this$0.showTrackInfo(
				this.item, 
				trackInfo);
	}

	@Override
	public final void onError(String badContent, int errorCode) {
		// Only error codes -3 and -1 store the returned content in lastBadHtml. Every other code
		// is ignored and leaves the previous value.
		switch (errorCode) {
			case -3:
			case -1: {
				this.this$0.lastBadHtml = badContent;
				break;
			}

			default:
				break;
		}
	}
}
