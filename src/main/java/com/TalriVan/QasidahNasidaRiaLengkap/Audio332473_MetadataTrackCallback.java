/*
 * Callback that turns the metadata result for one AudioItem into the activity's info fields and
 * then opens dialog 2. Artist, album and year come from the TrackInfo when one is given, and extra
 * is always blank.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473_MetadataTrackCallback implements MetadataCallback {
    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The pending task is cleared first, and the
        // scroll offset is reset after the update.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = audioItem.title;
        // With no metadata, artist, album and year are blank. Title and description always come
        // from the item.
        if (trackInfo != null) {
            // These values are copied unchanged, so a null artist, album or year inside a non-null
            // TrackInfo stays null and is not blanked.
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoExtra = "";
        activity.infoDescription = audioItem.description;
        // updateTrackInfoFields is called only after all six fields hold this item's values.
        activity.updateTrackInfoFields();
        activity.infoDialogShown = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }

    Audio332473_MetadataTrackCallback(final Audio332473 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final Audio332473 activity;
    final AudioItem audioItem;
}
