/*
 * An IntentService that loads, expands and saves a playlist, handling queued requests one at a
 * time on its worker thread. onStartCommand sees cancel requests on the main thread before they
 * are queued. It sets the shared cancelled flag and cancels any active loader or builder, and the
 * worker checks for that afterwards. onHandleIntent runs the load, expand and save actions. All
 * three read or replace the static current playlist. Each step records a status both in a field
 * and in private SharedPreferences, so other components can poll it through the static helpers,
 * and each result is announced by a broadcast with CATEGORY_DEFAULT.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332470_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    private static final String ACTION_ERROR = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPANDED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String ACTION_CANCEL = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared by load, expand, save and the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker builds with it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the reader during a load and a writer during a save; the cancel paths act on whichever
     * is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio332470_PlaylistManager() {
        super("Audio332470_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed open
     * records ERROR_LOADING; on cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when this load began.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if ((loader.isCancelled()) || (loader.hasFailed())) return playlist;
                // Example with the default limit of 86,400,000: start 100,000,000 and timestamp
                // 10,000,000 give age 90,000,000, which is over the limit, so STALE. A negative
                // age, from a timestamp later than start, is stale too. A limit of zero or less
                // skips the check.
                long age = (start - loader.timestamp);
                if ((maxAgeMilliseconds > 0) && ((age < 0l) || (age > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                // FRESH is recorded only when readPlaylist returns without throwing.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer wrapping the playlist lets onDestroy see it;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // Reached only if write returns; an IOException leaves success false, so the
                    // error path below runs.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Includes the filename and playlist id extras only when they are non-null; the status extra
     * is whatever was last set.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Reads the shared preferences rather than the field, so any context can query it without a
     * service instance. It gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first for later broadcasts. commit writes synchronously, so the stored
     * value is in place before the next step or broadcast on this thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running loader is marked CANCELLED by setting its state directly, except while
     * saving, so a write in progress is not interrupted. A builder is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that is
     * already running on the worker. The cancel intent is still passed to super and later arrives
     * at onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24l * 60l * 60l * 1000l);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loadPlaylist returns. A cancel from the flag, the loader or
                    // the builder overrides whatever status the load recorded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // When the result is null, the NOT_LOADED broadcast carries the status
                    // loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    success = playlist != null;
                    if (success && playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (!success) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static playlist. An expand needs a playlist already in place
                // from a load or setCurrentPlaylist; otherwise it reports ERROR_EXPANDING.
                final Playlist partialPlaylist = currentPlaylist;
                final String playlistId = 
                        (partialPlaylist != null) ? partialPlaylist.id : null;
                final Resources resources = getResources();
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // An absent resource id extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null && resources != null) {
                    // The builder takes id, name, creator, description, info and image from the
                    // partial playlist; the four resource arrays supply the tracks.
                    expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.creator = partialPlaylist.creator;
                        expander.description = partialPlaylist.description;
                        expander.info = partialPlaylist.info;
                        expander.image = partialPlaylist.image;
                        playlist = 
                            expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                success = playlist != null;
                // Cancellation is checked after building and takes precedence over a successful
                // build.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (success) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (success && playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the partial one before the EXPANDED
                            // broadcast is sent.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save comes after the EXPANDED broadcast, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist currently is. A null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
