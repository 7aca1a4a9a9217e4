/*
 * Reads artist, album and year tags with MediaMetadataRetriever. The public read picks the data
 * source by the source's type, and the private read fills the fields, falling back to other tags
 * when the preferred one is empty.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one audio file. A missing tag is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of an asset's descriptor, a remote file's http or https URL or a local path.
     * A source that cannot be read throws IOException.
     */
    static TrackInfo read(Object source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else if (((String) source).matches("(?i)https?:.*")) {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) source);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            // The retriever is released on every path, including after a failure.
            retriever.release();
        }
    }

    private static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The artist falls back to the album artist, then to the author.
        if (info.artist.isEmpty()) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (info.artist.isEmpty()) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        // The year comes from the date only when the date starts with four digits:
        // "20051231T000000" gives "2005".
        if (info.year.isEmpty() && date.matches("\\d{4}.*")) {
            info.year = date.substring(0, 4);
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming means a tag made only of spaces also counts as missing.
        return value == null ? "" : value.trim();
    }
}
