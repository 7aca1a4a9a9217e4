/*
 * Holds what a track info task fills in on its worker thread (url, page, error code, exception)
 * and, on the main thread, routes a status or tag result to whichever callback interface the
 * listener implements. Subclasses call deliverStatus or deliverTags from onPostExecute. The first
 * matching instanceof branch wins, so a listener that implements several interfaces is served only
 * by the earliest one. A failure reaches each kind in its own form: the empty status, an
 * IOException, the URL, or null.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the three track info tasks. Each screen hands a task its own kind of callback;
 * this class delivers every result to it on the main thread, in the form that kind expects. After
 * cancel(true) only an InfoCallbacks hears of it, through onCancelled.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Audio332474's callback: the stream status, or the empty status for anything else. */
    public interface Listener {
        void onInfoLoaded(StreamStatus info);
    }

    /** A page came but it is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the connection broke. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with a code other than 200. */
    static final int ERROR_HTTP = -3;

    /**
     * Typed Object because the screens pass unrelated callback interfaces; every delivery tests it
     * with instanceof, and a listener of no listed type receives nothing.
     */
    final Object listener;
    /** The task's input, handed back with a failure; null for an asset. */
    String url;
    /** The status page, once one was read with code 200. */
    String page;
    /**
     * One of the ERROR_ codes when a status task failed; it stays 0 when no code was set, as with
     * FileInfoTask.
     */
    int errorCode;
    /**
     * The exception behind a failure, when one was caught; failure() prefers it to building a new
     * one.
     */
    IOException error;

    protected InfoLoadTask(Object listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so neither deliver method runs
     * for a cancelled task.
     */
    @Override
    protected void onCancelled() {
        if (listener instanceof InfoCallbacks) {
            ((InfoCallbacks) listener).onCancelled();
        }
    }

    /** Delivers the status task's result; null means it failed with errorCode. */
    void deliverStatus(StreamStatus info) {
        StreamStatus empty = StreamStatus.empty();
        if (listener instanceof InfoLoadCallback) {
            if (info != null) {
                ((InfoLoadCallback) listener).infoLoaded(info);
            } else {
                ((InfoLoadCallback) listener).errorLoading(empty);
            }
        } else if (listener instanceof InfoLoadWork) {
            if (info != null) {
                ((InfoLoadWork) listener).onLoadSucceeded(info);
            } else {
                ((InfoLoadWork) listener).onLoadFailedIo(failure());
            }
        } else if (listener instanceof StreamStatusTask.Listener) {
            // A network failure still counts as complete, with the empty status; any other
            // failure, such as ERROR_HTTP or ERROR_BAD_PAGE, goes to onLoadError with the URL.
            if (info == null && errorCode != ERROR_NETWORK) {
                ((StreamStatusTask.Listener) listener).onLoadError(url);
            } else {
                ((StreamStatusTask.Listener) listener).onLoadComplete(info != null ? info : empty);
            }
        } else if (listener instanceof InfoLoadListener) {
            ((InfoLoadListener) listener).onInfoTaskFinished(info);
        } else if (listener instanceof InfoLoadTask.Listener) {
            ((InfoLoadTask.Listener) listener).onInfoLoaded(info != null ? info : empty);
        } else if (listener instanceof BadHtmlCallbacks) {
            // The page goes first, and only when one was read; the status, or the empty one,
            // follows either way.
            if (page != null) {
                ((BadHtmlCallbacks) listener).onHavePage(url, page);
            }
            ((BadHtmlCallbacks) listener).onHaveContent(url, info != null ? info : empty);
        } else if (listener instanceof InfoLoadCallbacks) {
            if (info != null) {
                ((InfoLoadCallbacks) listener).onResult(info);
            } else {
                ((InfoLoadCallbacks) listener).onHtmlNotFound();
            }
        } else if (listener instanceof StreamStatusTask.DownloadListener) {
            // On failure this kind hears two calls: onError with the code, then onTrackInfo with
            // the empty status.
            if (info == null) {
                ((StreamStatusTask.DownloadListener) listener).onError(url, errorCode);
            }
            ((StreamStatusTask.DownloadListener) listener).onTrackInfo(info != null ? info : empty);
        }
    }

    /** Delivers a tag task's result; null means the file could not be read. */
    void deliverTags(TrackInfo tags) {
        // An InfoCallbacks, BadHtmlCallbacks included, only ever gets the empty status from this
        // method, with no page, whatever was read.
        StreamStatus empty = StreamStatus.empty();
        // Example: a null read sends InfoLoadWork to onLoadFailedIo with failure(), which carries
        // the caught IOException when there is one.
        if (listener instanceof InfoLoadCallback || listener instanceof InfoLoadWork
                || listener instanceof InfoLoadTask.Listener) {
            // These screens show no tags: a file read counts as the empty status, one unread as a failure.
            deliverStatus(tags != null ? empty : null);
        } else if (listener instanceof MetadataLoadListener) {
            if (tags != null) {
                ((MetadataLoadListener) listener).onLoadComplete(itemWith(tags));
            } else {
                ((MetadataLoadListener) listener).onLoadError();
            }
        } else if (listener instanceof InfoLoadListener) {
            ((InfoLoadListener) listener).onInfoTaskFinished(tags != null ? itemWith(tags) : null);
        } else if (listener instanceof InfoCallbacks) {
            ((InfoCallbacks) listener).onHaveContent(url, empty);
        } else if (listener instanceof InfoLoadCallbacks) {
            // An unread file is reported as the empty status through onResult, never through
            // onHtmlNotFound.
            if (tags != null) {
                ((InfoLoadCallbacks) listener).onAssetResult(tags);
            } else {
                ((InfoLoadCallbacks) listener).onResult(empty);
            }
        } else if (listener instanceof MetadataCallback) {
            ((MetadataCallback) listener).onMetadata(tags);
        }
    }

    private IOException failure() {
        // Example: errorCode -3, url "u" and no caught exception give the message "Track info
        // failed with code -3 for u".
        return error != null ? error
            : new IOException("Track info failed with code " + errorCode + " for " + url);
    }

    private AudioItem itemWith(TrackInfo tags) {
        AudioItem item = new AudioItem(url, null, null, null);
        item.artist = tags.artist;
        item.album = tags.album;
        item.year = tags.year;
        return item;
    }
}
