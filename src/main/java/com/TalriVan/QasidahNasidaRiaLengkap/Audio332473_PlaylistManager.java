/*
 * Runs playlist loading, expansion from string-array resources, and saving as an IntentService, so
 * each LOAD, EXPAND or SAVE intent is handled in turn on a worker thread. A finished load or
 * expansion is stored in the static currentPlaylist, and EXPAND and SAVE both read that playlist,
 * so a LOAD or a setCurrentPlaylist call must come before them. Every step writes its status to
 * shared preferences, which the static readStatus helpers read from other components. Outcomes go
 * out as broadcasts, and CANCEL is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks.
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

/**
 * Background service for playlist operations: Load, save, and expand.
 */
public class Audio332473_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and callers: replaced only by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND as the source and by SAVE as the playlist written.
	 */
	private static Playlist currentPlaylist;
	/** Background playlist loader and saver. */
	private volatile Playlist.PlaylistLoader loader;
	/** Background playlist expander. */
	private volatile Playlist.PlaylistBuilder expander;
	/** Set to true when cancel is requested. */
	private volatile boolean cancelled;
	/** Current background operation status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio332473_PlaylistManager() {
		super("Audio332473_PlaylistManager");
	}

	/**
	 * Return the most recently loaded, expanded or set playlist. Can be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist. Result is null on error or if existing playlist is older
	 * than maxAgeMillisecs (a value of 0 or less means no age limit). If the
	 * file is missing, status will be set to NOT_FOUND; on other errors, status
	 * will be set to ERROR_LOADING. If playlist file is older than
	 * maxAgeMillisecs, status will be set to STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so the age is measured from when the request
				// began and not from when the header finished reading.
				long time = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// If the header read fails without throwing, status becomes ERROR_LOADING; if it
				// is cancelled, status stays as it was. Either way null is returned.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default limit of 86400000 and a file stamped 25 hours ago,
					// the age is 90000000, which is over the limit, so the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// limit is 0 or less.
					long age = time - loader.timestamp;
					if (maxAgeMillisecs <= 0 || age >= 0
							&& age <= maxAgeMillisecs) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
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
	 * Read the most recently set status from the preferences and return it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when setStatus has never run, so the key is missing.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those in setStatus, or readers will
		// always see UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// valueOf accepts only exact enum names. setStatus writes only newStatus.name(),
				// so stored values meet this.
				currentStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return currentStatus;
	}

	/** Unconditionally set the current playlist. */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Save a playlist.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist or a null or empty name is rejected before anything is written, with
		// ERROR_SAVING and an error broadcast that has no playlist ID.
		if (playlist == null || playlistFileName == null
				|| "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				// A successful save is announced only after write() returns, and the broadcast
				// carries just the file name.
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
						playlistFileName);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Save the current status in shared preferences, so it can be read by
	 * readStatus(ContextWrapper).
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError, called right after many setStatus
		// calls, reads status for its STATUS extra.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the new status is stored before the next
				// broadcast goes out and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR action carrying the current status name. The file name and playlist ID
	 * extras are added only when they are non-null, so callers must set the status before calling
	 * this.
	 */
	private void broadcastError(String playlistFileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status
				.name());
		if (playlistFileName != null) {
			broadcastIntent
					.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
							playlistFileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Return true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				// The loader is stopped by setting its state field directly, which loadPlaylist
				// later sees through isCancelled() and onHandleIntent reports as
				// CANCELLED_LOADING.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action first stores an in-progress status, so isLoading, isSaving and isExpanding
		// report true while the work runs.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent
						.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
				// The default limit is 24 hours in milliseconds. A caller that passes 0 or less
				// turns the age check off in loadPlaylist.
				final long maxAgeMillisecsDefault = 86400000L; // 24 hours
				long maxAgeMillisecs = intent.getLongExtra(
						"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecsDefault);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName,
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					} else if (playlist == null) {
						// The status extra tells receivers why: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status
										.name());
						broadcastIntent.putExtra(
								"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
								playlistFileName);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
                                .setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers can
						// fetch it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
								playlistFileName);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The source is copied to a local once, so a later setCurrentPlaylist does not
				// change which playlist is expanded.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistID = sourcePlaylist.id;
					// Each resource ID defaults to 0 when its extra is missing.
					int[] emptyIntArray = { 0 };
					int filesResID = emptyIntArray[0];
					int titlesResID = emptyIntArray[0];
					int descriptionsResID = emptyIntArray[0];
					int trackTypesResID = emptyIntArray[0];
					boolean saveAfter = false;
					String playlistFileName = null;
					filesResID = intent
							.getIntExtra(
									"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID",
									filesResID);
					titlesResID = intent
							.getIntExtra(
									"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID",
									titlesResID);
					descriptionsResID = intent
							.getIntExtra(
									"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									descriptionsResID);
					trackTypesResID = intent
							.getIntExtra(
									"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									trackTypesResID);
					playlistFileName = intent
							.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
					// A null name passes this check, since "".equals(null) is false. If
					// SAVE_AFTER_EXPANDING is also set, savePlaylist then rejects the null name
					// with ERROR_SAVING after a successful expansion.
					if (!"".equals(playlistFileName)) {
						saveAfter = intent.getBooleanExtra(
								"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								saveAfter);
					}
					// This catches a CANCEL that arrived before the builder existed, since
					// onStartCommand can only cancel an expander already assigned.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources
										.getStringArray(trackTypesResID);
								// The builder receives only the id and name, so the remaining
								// metadata is copied from the source playlist here.
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a null result, so a cancelled build
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// The save runs after the EXPANDED broadcast and overwrites that
							// status with SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, playlistFileName);
						}
					}
				} else {
					// Reached when no playlist has been loaded or set, so the error broadcast has
					// neither a file name nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent
						.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing name makes savePlaylist replace the SAVING
				// status just set with ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent is to cancel, set a flag variable to signal the
		// background operations to stop and stop the service.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker,
				// which is why these fields are volatile. The flag is never cleared, so it stays
				// set for the rest of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels again any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and it is a no-op when onHandleIntent
		// later reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
