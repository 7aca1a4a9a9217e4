package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Passes downloaded track info back to the owner for the given item.
 */
final class TrackInfoDownloadListener implements DownloadCallbacks.DownloadListener {
	final Audio332475 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio332475 owner, AudioItem thisItem) {
		this.owner = owner;
		this.item = thisItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		this.owner.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String lastResponse, int responseCode) {
		// Only codes -3 and -1 store the raw response in lastBadHtml. Other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			this.owner.lastBadHtml = lastResponse;
			break;
		}
	}
}
