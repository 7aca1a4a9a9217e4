package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Download listener bound to one activity and one item.
 */
final class Audio332472$16
	implements DownloadCallbacks.DownloadListener
{

	Audio332472$16(Audio332472 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		// The result is handed to the activity together with the item it was requested for.
		owner.postTrackInfo(item, trackinfo2);
	}
	
	@Override
	public final void onError(String response, int statusCode)
	{
		// Only these status codes keep the response text.
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadResponse = response;
			break;
		}
	}
	
	final Audio332472 owner;
	private final AudioItem item;
}
