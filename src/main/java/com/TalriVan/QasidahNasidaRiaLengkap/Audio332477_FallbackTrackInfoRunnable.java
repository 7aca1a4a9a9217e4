/*
 * Shows the track-info dialog of an Audio332477 screen using only what the AudioItem itself holds:
 * it closes dialog 3, clears and resets the track info, fills title and description from the item,
 * blanks the other fields, refreshes the views and opens dialog 2.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332477_FallbackTrackInfoRunnable implements Runnable {
	final Audio332477 activity;
	final AudioItem item;

	Audio332477_FallbackTrackInfoRunnable(
			final Audio332477 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// resetTrackInfoState runs before the fields are set here, unlike the metadata callback.
		this.activity.resetTrackInfoState();
		this.activity.trackInfoTitle = item.title;
		// Only item's title and description are shown. Every other field is blank.
		this.activity.trackInfoArtist = ""; //$NON-NLS-1$
		this.activity.trackInfoAlbum = ""; //$NON-NLS-1$
		this.activity.trackInfoYear = ""; //$NON-NLS-1$
		this.activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.activity.trackInfoDescription = item.description;
		// The views are refreshed only after every field is assigned, so they show the new values.
		this.activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		// Dialog 2 opens last, once the fields and the showingTrackInfo flag are set.
		this.activity.showDialog(2);
	}
}
