/*
 * A background service that loads, expands and saves one Playlist kept in a static field shared
 * with the rest of the app. Request intents are handled one at a time on the service's worker
 * thread. LOAD reads a file through Playlist.PlaylistLoader and keeps the playlist only if it is
 * recent enough. EXPAND rebuilds the current playlist through Playlist.PlaylistBuilder with tracks
 * from string-array resources, and can then save it. SAVE writes the current playlist. Each step
 * records a PlaylistStatus in a field and in private preferences for the static readers, results
 * go out as broadcasts, and CANCEL is caught in onStartCommand before it is queued.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332472_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent with sendBroadcast, each with CATEGORY_DEFAULT; the ERROR and NOT_LOADED
     * ones also carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and results; EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear in
     * both directions.
     */
    private static final String EXTRA_FILENAME = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus persists the status name, later read back by
     * readStatus.
     */
    private static final String MANAGER_PREFERENCES = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives a single service instance; EXPAND and
     * SAVE both depend on it already being set.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * Status of the latest step in this instance; volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Handles to the work in progress, replaced on each load, save or expand so the main thread
     * can cancel them; once a CANCEL sets mCancelled, nothing here resets it for the rest of this
     * instance.
     */
    private volatile Playlist.PlaylistLoader	mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder	mPlaylistExpander;
    private volatile boolean					mCancelled;

    public Audio332472_PlaylistManager() {
        super("Audio332472_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }

    /**
     * While saving, the loader is the writer, so it is left alone and the write is not cut off;
     * otherwise a pending or running load is marked cancelled. A pending or running expansion is
     * cancelled in either case.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if(mStatus!=PlaylistStatus.SAVING) {
            if(mPlaylistLoader!=null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()))
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(mPlaylistExpander!=null) {
            if(mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())
                mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null intent carries no action and is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before validation so pollers see progress; a missing or empty
            // filename turns it into ERROR_LOADING with an error broadcast.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day; a value of 0 or less disables the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
            if(filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load because loadPlaylist returns null without a status change
            // when cancelled; this turns that case into CANCELLED_LOADING instead of a not-loaded
            // broadcast. A cancelled expander left over from an earlier request in this instance
            // also counts.
            if(mCancelled || (mPlaylistLoader!=null && mPlaylistLoader.isCancelled()) ||
                    (mPlaylistExpander!=null && mPlaylistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist!=null) {
                if(playlist!=null) {
                    // broadcast that the playlist has been successfully loaded
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so a receiver reacting to PLAYLIST_LOADED can
                    // already fetch the playlist with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistLoadedIntent);
                }
            } else {
                //	broadcast that the playlist hasn't been loaded
                final Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                // loaded.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = mCurrentPlaylist;
            // EXPAND works on the static current playlist; without one it fails at once with
            // ERROR_EXPANDING and an error that carries no filename or id.
            if(playlist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before playlist is reassigned, so error broadcasts sent after building
            // still name the original playlist.
            final String existingPlaylistId = playlist!=null ? playlist.id : null;
            // Each extra holds a string-array resource id; the four arrays are handed to addTracks
            // together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with the flag set and a filename of "a.pls", the playlist is saved after
            // expanding. With a null filename the test still passes, and savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A CANCEL that arrived before this point ends the expansion with CANCELLED_EXPANDING
            // and reports the playlist id.
            if(mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            }
            if(playlist!=null) {
                final Resources resources = getResources();
                if(resources==null) {
                    playlist = null;
                } else {
                    // The builder starts from the current id and name and copies the base URL,
                    // metadata URL, stream type and metadata type. The result therefore keeps the
                    // same identity and settings, with its tracks taken from the four arrays. It
                    // is kept in a field so onStartCommand or onDestroy can cancel it.
                    mPlaylistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if(mPlaylistExpander!=null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        mPlaylistExpander.baseUrl = playlist.baseUrl;
                        mPlaylistExpander.trackMetaDataUrl = playlist.trackMetaDataUrl;
                        mPlaylistExpander.streamType = playlist.streamType;
                        mPlaylistExpander.metaDataType = playlist.metaDataType;
                        playlist = mPlaylistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // A cancel that came in during the build is only detected here, through the builder,
            // and is reported with the id captured earlier.
            if((mPlaylistExpander!=null) && mPlaylistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if(playlist!=null) {
                    // broadcast that the playlist is expanded and now ready for use
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so receivers fetch the expanded playlist. The
                    // save runs after this broadcast, so a failed save sends a separate error even
                    // though EXPANDED was already announced.
                    setCurrentPlaylist(playlist);
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(playlistExpandedIntent);
                }
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {

            // SAVING is set first, so pollers see it even when savePlaylist then rejects a missing
            // playlist or filename with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing. This should go anyway straight to onStartCommand

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, not after queued work, so it can mark the
        // live loader cancelled and cancel the builder while onHandleIntent is still busy, then
        // stop the service.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            // stop any running load or expansion
            if(mPlaylistLoader!=null)
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(mPlaylistExpander!=null)
                mPlaylistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Lets any component holding a context read the last persisted status; returns UNKNOWN if none
     * was written yet. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = ctxt.getSharedPreferences(MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if(pref!=null && pref.contains(PREF_STATUS_KEY))
            result = PlaylistStatus.valueOf(
                    pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These checks read the persisted status, not a live flag, so they report the last recorded
     * step even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper ctxt) {
        return readStatus(ctxt)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = readStatus(ctxt);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = readStatus(ctxt);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the field and commits synchronously, so readStatus sees the new value as soon as this
     * returns. broadcastError reads mStatus, so this must run before it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.mStatus = status;
        final SharedPreferences pref = getSharedPreferences(MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if(pref!=null) {
            final SharedPreferences.Editor edit = pref.edit();
            if(edit!=null) {
                edit.putString(PREF_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /** Loads the playlist using the passed {@code filename} and, if the playlist
     * isn't older than the {@code maxAge}.
     *
     * @param filename the filename of previously save app playlist. Never
     * {@code null} or empty.
     * @param maxAge max age, in milliseconds, after which the passed
     * playlist must be discarded
     * @return the {@link Playlist} object if loaded, or {@code null} otherwise
     * @see android.text.format.DateUtils
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        // Returns null when the open was cancelled or failed. A failed open records
        // ERROR_LOADING; a cancelled one leaves the caller's LOADING.
        Playlist result = null;
        // Kept in the shared field so a CANCEL or onDestroy on the main thread can mark it
        // cancelled mid-load.
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if(mPlaylistLoader!=null) {
            try {
                // load the playlist from a file
                final long now = System.currentTimeMillis();
                long age;
                mPlaylistLoader.open(this, filename);
                if(mPlaylistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A failed open returns null after recording ERROR_LOADING, while a cancelled open
                // returns null and leaves the status untouched.
                if(mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed())
                    return result;
                // Example: a file stamped two days ago with the default maxAge gives an age of
                // 172800000 ms, which exceeds 86400000 ms, so the result is STALE and null. A
                // timestamp in the future gives a negative age and is also STALE.
                age = now - mPlaylistLoader.timestamp;
                if(maxAge>0 && (age < 0 || age > maxAge)) {

                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only once readPlaylist returns; if it throws an IOException,
                    // the catch below records ERROR_LOADING instead.
                    result = mPlaylistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {

                // Caught before IOException because it is a subclass; a missing file maps to
                // NOT_FOUND and the method returns null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Shared by SAVE and by EXPAND with saving enabled; a missing playlist or an empty
        // filename is rejected before any file is touched.
        if((playlist==null) ||
                (filename==null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist for writing and replaces the shared loader field, which is why
        // onDestroy does not cancel it while the status is SAVING.
        mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
        if(mPlaylistLoader==null)
            return;
        try {
            mPlaylistLoader.write(this, filename);
            // SAVED is recorded only after write returns without throwing; the broadcast that
            // follows carries the filename.
            setStatus(PlaylistStatus.SAVED);

            // playlist saved, broadcast intent

            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always carries the current status name, which is how receivers tell which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if(filename!=null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.sendBroadcast(intent);
    }
}
