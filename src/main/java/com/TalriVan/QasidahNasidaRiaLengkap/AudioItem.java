/*
 * Describes one playable track and carries it between components as a Parcelable. The source
 * decides how the track is played and what may be done with it. Only assets are opened from the
 * app's assets, only remote files can be cached, and both remote files and streams can be shared.
 * One shared empty item stands for no track and never matches another item.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Built with an explicit ASSET source; isSameAs compares against this instance by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title, description, url, artist, album, year;
    public AudioItem.Source source;

    /**
     * Null strings become "". Without a source, a URL starting with http:// or https:// is a
     * remote file and anything else an asset.
     */
    public AudioItem(String url, String title, String description, AudioItem.Source source) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.artist = "";
        this.album = "";
        this.year = "";
        this.source = source != null ? source
            : this.url.matches("(?i)https?://.*") ? Source.URL : Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file or a stream has a URL worth sharing. */
    public boolean isShareable() {
        return source == Source.URL || source == Source.STREAM;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /** Same URL, title and source. The empty item is never the same as any item. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, so the same track with refreshed tags
        // still matches.
        return other != null && this != EMPTY && other != EMPTY && TextUtils.equals(url, other.url)
            && TextUtils.equals(title, other.title) && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false without calling isSameAs; a null b is handled inside isSameAs.
        return a != null && a.isSameAs(b);
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow the order writeToParcel writes: url, title, description, artist, album,
            // year, source. The source guessed by the constructor is replaced at once by the
            // parceled one.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must not be null when parceling, since its name is written.
        out.writeString(source.name());
    }
}
