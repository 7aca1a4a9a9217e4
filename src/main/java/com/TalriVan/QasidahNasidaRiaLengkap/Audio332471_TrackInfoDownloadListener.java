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
        audio.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; every other error
        // code is ignored here.
        switch(statusCode) {
          case -3: 
          case -1: 
            audio.lastBadHtml = url;
            break;
        }
    }
}
