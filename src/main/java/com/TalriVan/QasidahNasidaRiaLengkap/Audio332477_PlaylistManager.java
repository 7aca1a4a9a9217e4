/*
 * Runs playlist work on an IntentService worker thread: it loads a stored playlist from a file,
 * expands the current playlist with tracks read from string-array resources, and saves it back to
 * a file. onHandleIntent picks the job by intent action. Each step records its progress through
 * setStatus, which keeps a field and a SharedPreferences copy so that the static helpers can
 * report status to any ContextWrapper. Results go out as broadcasts carrying the filename,
 * playlist id or status. The loaded or expanded playlist lives in a static field shared across the
 * process. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running loader and builder.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332477_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * this field and loader are volatile.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by the
     * same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read this copy, while other components read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is what EXPAND and SAVE work on. It is
     * replaced after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio332477_PlaylistManager() {
        super("Audio332477_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null on any failure. The status becomes STALE, NOT_FOUND or ERROR_LOADING, or stays
     * unchanged when the header read is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before opening, so the age compares the stored timestamp with
                // the moment the load began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled header read returns without setting a status, which stays LOADING
                // from onHandleIntent. The caller then sees loader.isCancelled() and reports the
                // cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive max age means the stored playlist never goes stale
                long age = now - loader.timestamp;
                // With the default one-day limit of 86400000 ms, a timestamp 90000000 ms old gives
                // an age above the limit and STALE. A timestamp in the future gives a negative age
                // and is also treated as stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after the body read returns, so an IOException from
                // readPlaylist leaves ERROR_LOADING instead.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Lets callers outside the service query the status and returns UNKNOWN until a status has
     * been written. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without writing anything. That error carries the status, plus the filename only when it is
     * not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED and the PLAYLIST_SAVED broadcast follow only a write that returns
                    // without an IOException.
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a getStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so setStatus must run before this call. The filename and
     * playlist id extras are added only when they are not null, so receivers must allow for either
     * to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state field directly, and only while it is
            // pending or running, so a finished loader keeps its last state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, even while a save that follows an expand
        // is running.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which takes one intent at a time in arrival
        // order.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra the limit is 86400000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and takes priority over its
                    // result, so even a playlist read successfully is dropped. A builder left from
                    // an earlier expand is checked as well.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            result.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(result);
                        } else {
                            Intent result = new Intent();
                            result.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            result.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status.name());
                            result.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(result);
                        }
                    }
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;
                // Expanding needs a current playlist; without one the job goes straight to
                // ERROR_EXPANDING and reports neither a filename nor an id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Any missing resource-id extra defaults to 0.
                    filesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so save can be true with a null
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder takes the id and name from the current playlist,
                                // then its description, annotation, creator and image, and appends
                                // tracks from the four parallel resource arrays.
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder playlistBuilder = builder;
                                    playlistBuilder.description = currentPlaylist.description;
                                    playlistBuilder.annotation = currentPlaylist.annotation;
                                    playlistBuilder.creator = currentPlaylist.creator;
                                    playlistBuilder.image = currentPlaylist.image;
                                    playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // If onStartCommand cancelled the builder during the build, that outcome wins
                    // over any playlist it returned.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            result.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(result);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist or an
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Overridden because it runs on the main thread as soon as an intent arrives, while
     * onHandleIntent may still be busy with an earlier one, so CANCEL can reach work already in
     * progress. super still queues the CANCEL intent, and onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332477.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the system to stop the service, after which onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
