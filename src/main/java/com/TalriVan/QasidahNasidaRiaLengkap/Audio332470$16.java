package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332470$16 implements DownloadCallbacks.DownloadListener {

     final Audio332470 audio;

     final AudioItem item;

    Audio332470$16(Audio332470 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 TrackInfo) {
        audio.showTrackInfo(item, TrackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; every other error
        // code is ignored here.
        switch(statusCode) {
          case -3: 
          case -1: 
            audio.lastBadHtml = html;
            break;
        }
    }
}
