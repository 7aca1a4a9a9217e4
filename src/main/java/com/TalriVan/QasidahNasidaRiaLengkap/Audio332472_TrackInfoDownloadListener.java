/*
 * Passes a finished stream status download to the owner's postTrackInfo together with the item
 * this listener was built for, and keeps the failing URL in lastBadUrl for HTTP and bad-page
 * errors; any other error is dropped.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Download listener bound to one activity and one item.
 */
final class Audio332472_TrackInfoDownloadListener
	implements StreamStatusTask.DownloadListener
{

	Audio332472_TrackInfoDownloadListener(Audio332472 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamStatus info)
	{
		// The result is handed to the activity together with the item it was requested for.
		owner.postTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int statusCode)
	{
		// Only these status codes keep the URL that failed.
		switch (statusCode) {
		case InfoLoadTask.ERROR_HTTP:
		case InfoLoadTask.ERROR_BAD_PAGE:
			// A later failure overwrites the stored URL, so only the most recent one is kept.
			owner.lastBadUrl = url;
			break;
		}
	}
	
	final Audio332472 owner;
	private final AudioItem item;
}
