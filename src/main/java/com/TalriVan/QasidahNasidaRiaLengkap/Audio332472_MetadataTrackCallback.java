/*
 * Takes one metadata read for a playlist item and shows it in the owner's track info dialog, after
 * removing the progress dialog. Title and description come from the stored item; artist, album and
 * year come from the result when there is one.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332472_MetadataTrackCallback
	implements MetadataCallback
{

	Audio332472_MetadataTrackCallback(Audio332472 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		// removeDialog() drops the cached dialog, so it is built again the next time it is
		// shown.
		owner.removeDialog(Audio332472.TRACK_INFO_PROGRESS_DIALOG);
		Audio332472.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata still opens the track info dialog, with only title and description filled.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
		// The scroll is reset after the fields are bound here, while the fallback runnable resets
		// it before setting any field.
		Audio332472.resetTrackInfoScroll(owner);
		owner.showDialog(Audio332472.TRACK_INFO_DIALOG);
	}

	final Audio332472 owner;
	private final AudioItem item;

}
