/*
 * Carries a stream status download for one item back to the activity, and records the URL of an
 * HTTP or bad-page failure in lastBadHtml.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332471_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {

     final Audio332471 audio;

     final AudioItem item;

    Audio332471_TrackInfoDownloadListener(Audio332471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamStatus trackInfo) {
        // This screen's activity receives the result through showTrackInfoDialog, paired with the
        // item this listener was built for.
        audio.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the failed URL in lastBadHtml; every other error
        // code is ignored here.
        switch(errorCode) {
          case InfoLoadTask.ERROR_HTTP: 
          case InfoLoadTask.ERROR_BAD_PAGE: 
            audio.lastBadHtml = url;
            break;
        }
    }
}
