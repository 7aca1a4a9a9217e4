package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves a playlist in the background,
 * reporting the outcome through broadcast Intents. Its current
 * {@link PlaylistStatus} is kept in shared preferences.
 */
public class Audio332471_PlaylistManager extends IntentService {

	/** Name of the shared preferences that hold the status. */
	private final static String PREFS_NAME = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager";

	/** Key of the status in the shared preferences. */
	private final static String PREF_STATUS = "STATUS";

	/** Broadcast when a playlist is loaded and ready to play. */
	private final static String ACTION_PLAYLIST_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast when a playlist is saved to the local file store. */
	private final static String ACTION_PLAYLIST_SAVED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast when the current playlist has been expanded. */
	private final static String ACTION_PLAYLIST_EXPANDED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast when there is an error (built-in or user cancel). */
	private final static String ACTION_ERROR = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.broadcast.ERROR";

	/** Broadcast when a playlist cannot be loaded. */
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Action to load a playlist store from the local file system. */
	private final static String ACTION_LOAD = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.action.LOAD";

	/** Action to cancel an in-progress playlist manager. */
	private final static String ACTION_CANCEL = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.action.CANCEL";

	/** Action to expand the current playlist from string array resources. */
	private final static String ACTION_EXPAND = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.action.EXPAND";

	/** Action to save the current playlist. */
	private final static String ACTION_SAVE = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332471.PlaylistManager.action.SAVE";

	/**
	 * How old the on-disk data store must be (since the time it was last
	 * modified) before loading it is considered "stale".
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The file name of the playlist. */
	private final static String EXTRA_FILENAME = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME";

	/**
	 * The extra Intent that holds the {@link PlaylistStatus} on the
	 * {@link #ACTION_ERROR} broadcast.
	 */
	private final static String EXTRA_STATUS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS";

	/**
	 * The extra Intent that holds the id of a Playlist on the
	 * {@link #ACTION_ERROR} broadcast.
	 */
	private final static String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID";

	/** Resource id of the string array with the track files. */
	private final static String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID";

	/** Resource id of the string array with the track titles. */
	private final static String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource id of the string array with the track descriptions. */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource id of the string array with the track types. */
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The extra Intent that holds the "save after expanding" boolean value that
	 * tells PlaylistManager whether or not to persist the Playlist on disk once
	 * it's been expanded. <b>You should set the FILENAME extra whenever you set
	 * this.</b>
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age for loading an existing unchanged playlist before it is
	 * considered stale: 24 hours.
	 */
	private final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = (24 * 60 * 60 * 1000);

	/**
	 * Volatile because onStartCommand() and onDestroy() read it on the main thread while
	 * onHandleIntent() replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Volatile for the same reason as expander; a new loader is made for every load and save, so
	 * this is always the latest one.
	 */
	private volatile Playlist.PlaylistLoader store;

	/** The last playlist that was loaded or expanded. */
	private static Playlist currentPlaylist;

	/**
	 * Status of the PlaylistManager -- in progress, has loaded a playlist,
	 * cancelled, or error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand() and never reset, so every later request to
	 * this same instance reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * The name is given to the worker thread that runs onHandleIntent().
	 */
	public Audio332471_PlaylistManager() {
		super("Audio332471_PlaylistManager");
	}

	/**
	 * Get the playlist that we already loaded, if it exists.
	 * 
	 * @return Previously loaded playlist, or null if there is no such thing yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last status persisted by setStatus(); gives UNKNOWN when none was stored.
	 * valueOf() throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		SharedPreferences prefs;

		prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		else
			return PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given <tt>playlist</tt> under the given file name and broadcasts
	 * {@link #ACTION_PLAYLIST_SAVED}, or {@link #ACTION_ERROR} on failure.
	 * 
	 * @param playlist
	 *          Reference the currently-loaded playlist.
	 * @param fname
	 *          The file name.
	 */
	private void savePlaylist(Playlist playlist, String fname) {
		// A missing playlist or an empty file name fails at once with ERROR_SAVING, and nothing is
		// written.
		if (playlist == null || fname == null || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null)
			return;

		try {
			store.write(this, fname);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast;

			broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fname);
			sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * Stores the PlaylistStatus in the shared preferences of the
	 * PlaylistManager.
	 * 
	 * @param status
	 *          The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError() reads it for EXTRA_STATUS.
		this.status = status;

		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;
		ed.putString(PREF_STATUS, status.name());
		// commit() writes at once, so a receiver that calls getStatus() after the next broadcast
		// sees this value.
		ed.commit();
	}

	/**
	 * Write an {@link #ACTION_ERROR} broadcast Intent.
	 * 
	 * @param fname
	 *          {@link #EXTRA_FILENAME}
	 * @param nodeId
	 *          {@link #EXTRA_PLAYLIST_ID}
	 */
	private void broadcastError(String fname, String nodeId) {
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus() last stored, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fname != null)
			broadcast.putExtra(EXTRA_FILENAME, fname);
		if (nodeId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, nodeId);
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels loading and expanding that are still in progress when the service
	 * is destroyed; a running save is left alone.
	 */
	@Override
	public void onDestroy() {
		// Cancel a loading operation, if we're loading and not saving.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning())) {
			// Only the loader's state flag is set here; the loader is expected to stop on its own.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expanding operation if it's in progress.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (Audio332471_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String fname = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			long maxAgeMillies = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

			Playlist playlist;

			// Abort completely if there's no filename.
			if (fname == null || "".equals(fname)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fname, null);
				return;
			}

			// Load the playlist, then broadcast PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED.
			playlist = loadPlaylist(fname, maxAgeMillies);
			// A cancel wins even if a playlist did load, and then it is not published.
			if (cancelled || store != null && store.isCancelled() || expander != null
					&& expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fname, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set this before we broadcast the intent!
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fname);
					sendBroadcast(broadcast);
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is the one loadPlaylist() recorded: NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fname);
				sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist;
			boolean saveAfter;
			String fname;

			setStatus(PlaylistStatus.EXPANDING);
			// A snapshot, so a concurrent setCurrentPlaylist() does not change the source partway
			// through.
			final Playlist current = currentPlaylist;
			// Nothing to expand without a loaded playlist.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String nodeId = current.id;

			// All four resource ids default to 0, which getStringArray() cannot resolve, so
			// callers must supply each one.
			final int filesResId = intent.getIntExtra(
					Audio332471_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					Audio332471_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					Audio332471_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					Audio332471_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			// Required if you want the expanded Playlist to be persisted on disk.
			fname = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off even when the flag is set.
			saveAfter = !"".equals(fname)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Stop early if cancelled.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				playlist = null;
				return;
			}
			else if (current != null) {
				Resources r = getResources();
				if (r != null) {
					// Reinit expander
					expander = new Playlist.PlaylistBuilder(current.id,
							current.name);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);

						// Configure the new Playlist that gets built; it inherits all of
						// this information from the currently-loaded Playlist.
						expander.creator = current.creator;
						expander.description = current.description;
						expander.version = current.version;
						expander.timestamp = current.timestamp;
						playlist = expander
								.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}
			else {
				playlist = null;
			}

			// Cancelled while expanding.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, nodeId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, nodeId);
				return;
			}

			// Broadcast the expanded Playlist, then save it if asked to.
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set this before we broadcast the intent!
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				sendBroadcast(broadcast);

				if (saveAfter) {
					// The save runs after the EXPANDED broadcast, so the status then moves to
					// SAVING and ends as SAVED or ERROR_SAVING.
					savePlaylist(playlist, fname);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			String fname;

			setStatus(PlaylistStatus.SAVING);

			fname = intent.getStringExtra(EXTRA_FILENAME);

			// Saves the playlist that is currently in memory.
			savePlaylist(currentPlaylist, fname);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Called when the Service is started with
	 * {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent() is still
		// busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Cancel the loader and the expander, if any.
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the playlist file. Returns null and records the status if the file
	 * is missing, cannot be read, or is older than <tt>maxAgeMillies</tt>.
	 * 
	 * @param fname
	 *          Name of the on-disk data store
	 * @param maxAgeMillies
	 *          Maximum age in milliseconds before the store is STALE; 0 or less
	 *          means no limit
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillies) {
		Playlist playlist;
		// A fresh loader, so cancel state from an earlier load never carries over.
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			try {
				// Taken before the read, so the read's own time does not add to the age.
				long now = System.currentTimeMillis();
				store.open(this, fname);

				// A failed read records ERROR_LOADING. On a cancel the status stays LOADING; the
				// caller checks for a cancel itself.
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.hasFailed())
					return null;

				// For example, a file modified 30 hours ago has an age of 108,000,000 ms, which is
				// over the 86,400,000 ms default, so it is STALE.
				long age = now - store.timestamp;
				// A negative age (modified after now) counts as stale unless the limit is 0 or
				// less.
				if (maxAgeMillies <= 0 || (age >= 0 && age <= maxAgeMillies)) {
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				// This is caught before IOException because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}

		return playlist;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
