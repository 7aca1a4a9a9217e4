/*
 * Loads, expands and saves playlists on the IntentService worker thread, announcing each outcome
 * by broadcast. Progress is kept as a PlaylistStatus in private shared preferences, so other
 * components can read it through the static helpers without a service instance. onHandleIntent
 * branches on the intent action. LOAD reads a file through PlaylistLoader and checks its age.
 * EXPAND rebuilds the static current playlist from string-array resources with PlaylistBuilder and
 * may then save it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on
 * the main thread, where it can flag the loader and builder of a request that is still running.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.TalriVan.QasidahNasidaRiaLengkap.Playlist.PlaylistBuilder;
import com.TalriVan.QasidahNasidaRiaLengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332476_PlaylistManager extends IntentService 
{
	/**
	 * Also used as the shared-preferences file name in getStatus and setStatus, so both sides must
	 * keep using this exact constant.
	 */
	public static final String TAG = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name of the status.
	 */
	public static final String LOCAL_STATUS_PREFS_KEY = "STATUS";
	
	public static final String ACTION_LOAD = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	
	public static final String EXTRA_FILENAME = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * Works out to 86,400,000 ms. LOAD uses it when its intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_MILLISECS_24_HOURS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * Broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy can cancel whichever
	 * builder or loader the worker is using.
	 */
	private volatile PlaylistBuilder builder;
	private volatile PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent; the shown code does not clear it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared across requests and across instances of the service within the process. It is held in
	 * memory only and is not persisted.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio332476_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need only a context,
	 * not the running service.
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
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, as setStatus writes, because valueOf rejects any other name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				Audio332476_PlaylistManager.TAG, Context.MODE_PRIVATE);
		if (settings != null && settings
				.contains(Audio332476_PlaylistManager.LOCAL_STATUS_PREFS_KEY)) {
			String name = settings.getString(
					Audio332476_PlaylistManager.LOCAL_STATUS_PREFS_KEY, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public Audio332476_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent, one intent at a time.
		super("Audio332476_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING first, so a missing filename turns it into ERROR_LOADING
				// before the error broadcast reads it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						MAX_AGE_MILLISECS_24_HOURS);
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null on any failure, leaving the reason in status as NOT_FOUND, STALE or
				// ERROR_LOADING.
				Playlist playlist = loadPlaylistFile(filename, maxAge);
				// Cancellation can come from the CANCEL flag or from the loader or builder being
				// cancelled in onStartCommand or onDestroy. Any of these discards even a
				// successfully read playlist.
				if (cancelled 
				|| loader != null && loader.isCancelled()
				|| builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason for the failure, so receivers can tell STALE from
					// NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the whole expansion works on one playlist even
				// if another thread replaces it.
				Playlist theCurrentPlaylist = currentPlaylist;
				String playlistId = theCurrentPlaylist != null 
						? theCurrentPlaylist.id 
						: null;
				Playlist playlist = null;
				if (theCurrentPlaylist != null) {
					// All four resource ids default to 0 when missing. Callers must supply real
					// array ids, because getStringArray is called on each one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the save flag is set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveFile = !"".equals(filename) //$NON-NLS-1$
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theCurrentPlaylist.id);
						playlist = null;
						return;
					} else if (theCurrentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new PlaylistBuilder(
									theCurrentPlaylist.id, 
									theCurrentPlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								// Only the tracks come from resources; creator, info, annotation
								// and image are carried over from the loaded playlist.
								builder.creator = theCurrentPlaylist.creator;
								builder.info = theCurrentPlaylist.info;
								builder.annotation = theCurrentPlaylist.annotation;
								builder.image = theCurrentPlaylist.image;
								playlist = builder
										.addTracks(
												files,
												titles, 
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// The builder may have been cancelled from the main thread during build. That
					// outcome takes priority over a non-null result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveFile) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a current playlist, so a LOAD must have succeeded earlier in
					// this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the static current playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so an in-progress write is not interrupted. A
		// pending or running builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Ask the loader to stop.
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/* non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread when the intent arrives, before it is queued. That is why it
			// can flag the request the worker is handling now. The CANCEL intent is still queued
			// by super and is ignored in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Ask the loader to stop.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		// Assigned to the field before opening, so a CANCEL arriving during the read can reach
		// this loader.
		loader = new PlaylistLoader();
		Playlist resultPlaylist = null;
		if (loader != null) {
			try {
				// The clock is read before opening, so the time spent reading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed read returns null. A failed one records ERROR_LOADING; a
				// cancelled one leaves the status unchanged.
				if (loader.isCancelled() || loader.hasFailed()) {
					resultPlaylist = null; // Cancelled or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: a timestamp of 1,000 and now of 90,000,000 give an age of
					// 89,999,000, above 86,400,000, so the result is STALE. A negative age,
					// meaning a timestamp ahead of now, is also treated as stale. A maxAge of 0 or
					// less skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 
							&& (age < 0 || age > maxAgeMillisecs)) {
						// Stale data.
						setStatus(PlaylistStatus.STALE);
						resultPlaylist = null;
					} else {
						resultPlaylist = loader.readPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to record NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist to write, so onDestroy sees
			// the saving loader.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates both the in-memory field and the persisted copy. commit writes synchronously, so
	 * getStatus called right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				Audio332476_PlaylistManager.TAG, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(LOCAL_STATUS_PREFS_KEY, 
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status current at call time, which is why callers set the error status first.
	 * Filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
