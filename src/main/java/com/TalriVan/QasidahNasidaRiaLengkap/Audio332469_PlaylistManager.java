/*
 * Background service that loads, saves and expands one static in-memory playlist on the
 * IntentService worker thread and reports each outcome by broadcast. Every step writes a status to
 * shared preferences through setStatus, so other components can poll it with the static helpers,
 * and error broadcasts carry that same status. LOAD reads a file and drops it when older than a
 * maximum age, SAVE writes the current playlist, and EXPAND builds a new playlist from the current
 * one plus four string-array resources, optionally saving it afterwards. CANCEL is caught in
 * onStartCommand on the main thread, which flags the loader or builder that the worker is using;
 * the volatile fields carry those flags across threads.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332469_PlaylistManager extends IntentService {
    /**
     * The loader and builder in use are kept in fields so onStartCommand and onDestroy, on the
     * main thread, can cancel them while the worker runs.
     */
    private           volatile Playlist.PlaylistLoader  loader;
    /**
     * Set by CANCEL and checked after a load and before an expansion; nothing in this class sets
     * it back to false.
     */
    private           volatile boolean                  cancelled;
    private           volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; broadcasts read it for their status extra, so it must be set
     * before each broadcast.
     */
    private           volatile PlaylistStatus           status;

    public Audio332469_PlaylistManager() {
        super("Audio332469_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so it is shared by every instance of this service and by callers of the accessors;
     * it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio332469_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here and not in onHandleIntent because the worker handles one intent at a
            // time and may be busy with the job to be cancelled.
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent still goes to IntentService, which queues it; a queued CANCEL reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if opening succeeds, is neither cancelled nor failed, and the file
     * is fresh enough; every other path returns null after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A maxAge of zero or less turns the check off; a negative age, a timestamp in
                    // the future, also counts as stale. Example: maxAge 86400000 and a file saved
                    // 25 hours ago gives age 90000000, so STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves the given playlist to the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails with ERROR_SAVING and an error broadcast; success ends in
        // SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced so onDestroy sees the writer; onDestroy leaves the loader
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, SAVE and EXPAND never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is 86400000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins even if a playlist was read, and that result is then
                    // discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart, since loadPlaylist set it before returning null.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        if (playlist != null) {
                            // The in-memory playlist is swapped before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the new in-memory playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none loaded, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four ids must each name a string-array resource; they go to addTracks in
                    // the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
                    // Only an explicit true flag with a non-empty filename asks for a save; a null
                    // filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before the build starts ends here with no builder created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Set up a playlist builder.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata comes from the current playlist; tracks come only from
                                // the resource arrays.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.creator = playlist.creator;
                                expander.extras = playlist.extras;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder outranks any result it returned, so a cancelled
                    // expansion never replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the new, expanded in-memory playlist.
                            currentPlaylist = expanded;
                            // The expanded broadcast carries the playlist id, not a filename.
                            expandedIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a pending or running loader
        // is marked cancelled, and a pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so getStatus called from other components sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, e.g. before the service has handled any
     * intent.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Helpers that read the stored status, so callers need no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every caller sets the status first, so the status extra names the failure; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status.name());
        if (path != null)
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", path);
        if (playlistId != null)
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
}
