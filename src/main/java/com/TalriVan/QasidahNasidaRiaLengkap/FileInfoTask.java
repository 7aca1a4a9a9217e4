/*
 * Reads a track's tags off the main thread through TrackInfo.read, keeping the input in url and
 * any IOException in error, then passes the tags, or null, to InfoLoadTask.deliverTags.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import java.io.IOException;

/**
 * Reads the artist, album and year of a remote file (an http or https URL) or a local path.
 */
public class FileInfoTask extends InfoLoadTask<String, TrackInfo> {

    public FileInfoTask(Object listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            return TrackInfo.read(url);
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        deliverTags(tags);
    }
}
