/*
 * Forwards the outcome of a track-info download for one AudioItem to its Audio332477 screen, in
 * the same way the Audio332476 listener does for its screen. A success reaches showTrackInfo with
 * the stored item.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477_TrackInfoDownloadListener
implements StreamStatusTask.DownloadListener {
	/**
	 * Both fields are set once in the constructor, so one listener serves one request for one
	 * item.
	 */
	final Audio332477 activity;
	final AudioItem item;

	Audio332477_TrackInfoDownloadListener(
			final Audio332477 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamStatus trackInfo) {
		// Passes the downloaded info to the activity's showTrackInfo for this item.
		this.activity.showTrackInfo(
				this.item, 
				trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE store the failed URL in lastBadHtml. Every other code
		// is ignored and leaves the previous value.
		switch (errorCode) {
			case InfoLoadTask.ERROR_HTTP:
			case InfoLoadTask.ERROR_BAD_PAGE: {
				this.activity.lastBadHtml = url;
				break;
			}

			default:
				break;
		}
	}
}
