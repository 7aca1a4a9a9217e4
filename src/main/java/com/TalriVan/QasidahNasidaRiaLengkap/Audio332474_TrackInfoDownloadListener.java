/*
 * A successful download passes the item and the StreamStatus to owner.showTrackInfo. An error
 * either stores its URL in owner.lastBadHtml or is dropped, depending on its code.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Ties one track-info download to a single item and passes the results to the owner.
 */
final class Audio332474_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {
    final Audio332474 owner;
    final AudioItem item;

    Audio332474_TrackInfoDownloadListener(final Audio332474 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamStatus trackInfo) {
        // The item given at construction is passed on, not one taken from the result.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP keep the failed URL.
        if (errorCode != InfoLoadTask.ERROR_HTTP && errorCode != InfoLoadTask.ERROR_BAD_PAGE) {
            return;
        }
        // Other codes leave the previously stored URL unchanged.
        owner.lastBadHtml = url;
    }
}
