/*
 * Reads track tags from an asset descriptor on a background thread and hands the result, which is
 * null after an IOException, to deliverTags on the UI thread. A read failure is kept in the
 * inherited error field.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled asset. It owns the descriptor it is given and
 * closes it on every path.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(Object listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        try {
            // Only the first descriptor is read and closed; any others passed to execute are left
            // untouched.
            return TrackInfo.read(fds[0]);
        } catch (IOException e) {
            error = e;
            return null;
        } finally {
            try {
                // The finally block closes the descriptor even after a failed read; a failure to
                // close is only printed.
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        deliverTags(tags);
    }
}
