package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332472$17
	implements MetadataCallback
{

	Audio332472$17(Audio332472 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackInfo cf)
	{
		// removeDialog() drops the cached dialog 3, so it is built again the next time it is
		// shown.
		owner.removeDialog(3);
		Audio332472.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata still opens dialog 2, with only title and description filled.
		if(cf != null)
		{
			owner.trackInfoArtist = cf.artist;
			owner.trackInfoAlbum = cf.album;
			owner.trackInfoYear = cf.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked for these items.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332472.bindTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio332472.refreshTrackInfoView(owner);
		owner.showDialog(2);
	}

	final Audio332472 owner;
	private final AudioItem item;

}
