/*
 * Download listener bound to one AudioItem. A successful result goes, together with that item, to
 * the activity's showTrackInfo, and a bad-page or HTTP error records the failing URL in
 * lastBadHtml.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {
    final AudioItem audioItem;
    final Audio332473 activity;

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP store the failed URL. Any other code is ignored.
        switch (errorCode) {
            // Both recorded codes act the same way, and a later recorded error overwrites any URL
            // stored by an earlier one.
            case InfoLoadTask.ERROR_BAD_PAGE:
                activity.lastBadHtml = url;
            return;
            case InfoLoadTask.ERROR_HTTP:
                activity.lastBadHtml = url;
            return;
        }
    }

    @Override
    public final void onTrackInfo(final StreamStatus trackInfo) {
        // Passes on the item this listener was created for, together with the downloaded info.
        activity.showTrackInfo(audioItem, trackInfo);
    }

    Audio332473_TrackInfoDownloadListener(final Audio332473 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
        return;
    }
}
