package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332472$18
	implements Runnable
{

	Audio332472$18(Audio332472 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// clearTrackInfo() runs before the fields are set, so no values from the previous item
		// remain.
		Audio332472.clearTrackInfo(owner);
		Audio332472.refreshTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332472.bindTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio332472 owner;
	private final AudioItem item;

}
