/*
 * Shows the track info dialog for an item whose metadata could not be read, filling it from the
 * item's title and description only. It removes the progress dialog first and uses the activity's
 * named dialog ids.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332472_FallbackTrackInfoRunnable
	implements Runnable
{

	Audio332472_FallbackTrackInfoRunnable(Audio332472 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio332472.TRACK_INFO_PROGRESS_DIALOG);
		// clearTrackInfo() runs before the fields are set, so no values from the previous item
		// remain.
		Audio332472.clearTrackInfo(owner);
		Audio332472.resetTrackInfoScroll(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332472.bindTrackInfoFields(owner);
		// The flag is raised only after the fields are bound, just before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio332472.TRACK_INFO_DIALOG);
	}

	final Audio332472 owner;
	private final AudioItem item;

}
