package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Passes downloaded track info back to the owner for the given item.
 */
final class TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {
	final Audio332475 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio332475 owner, AudioItem thisItem) {
		this.owner = owner;
		this.item = thisItem;
	}

	@Override
	public final void onTrackInfo(StreamStatus ti) {
		this.owner.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE store the URL in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
		case InfoLoadTask.ERROR_HTTP:
		case InfoLoadTask.ERROR_BAD_PAGE:
			this.owner.lastBadHtml = url;
			break;
		}
	}
}
