/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through a broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences file, so the static query helpers can tell other
 * components whether work is under way. A successful load or expand replaces the static current
 * playlist, which a later expand or save reads, so expanding needs a playlist from a prior load or
 * from setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread,
 * flagging the running loader or builder, which onHandleIntent checks after its long steps.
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

public class Audio332474_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches these action names with equals; CANCEL is acted on in onStartCommand,
	 * and the worker then ignores it.
	 */
	public static final String ACTION_LOAD   = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from incoming intents; FILENAME, STATUS and PLAYLIST_ID are also put on the
	 * outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME                  = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS         = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID               = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID              = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                    = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS";
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR carries the status name in EXTRA_STATUS,
	 * plus the filename or playlist id when known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.ERROR";

	/**
	 * readStatus and setStatus must both use this private preferences file, with the status stored
	 * under STATUS_PREF.
	 */
	private static final String SHARED_PREFS_NAME = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager";
	private static final String STATUS_PREF       = "STATUS";
	
	/**
	 * broadcastError and the not-loaded broadcast read this field, so it must be set before they
	 * run; it is volatile because onDestroy reads it on the main thread while the worker writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, used for reading and, in savePlaylist, for writing; the main
	 * thread may mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance ends as cancelled; saves do not check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set only after a successful load or expand, or through setCurrentPlaylist; expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio332474_PlaylistManager() {
		super("Audio332474_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Reads the stored status rather than the field, so it works from any context without a
	 * running service, and returns UNKNOWN when nothing was stored yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// The SAVING check leaves untouched a loader that savePlaylist created for writing; a
		// pending or running loader for a read is marked cancelled, and a busy builder is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
    	
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored before the filename check, so a missing or empty name moves from
        	// LOADING to ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day; zero or less turns
            // off the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            Playlist p = loadPlaylist(filename, maxAge);
        	// Any of three signals counts as a cancel: the flag set in onStartCommand, a loader
        	// flagged cancelled, or a builder flagged cancelled.
        	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
        		// not cancelled: broadcast it
        		if (p != null) {
        			Intent loaded = new Intent();
        			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
        			loaded.addCategory(Intent.CATEGORY_DEFAULT);
        			// Only a non-null result replaces the shared playlist; a failed load keeps the
        			// previous one.
        			currentPlaylist = p;
        			loaded.putExtra(EXTRA_FILENAME, filename);
        			sendBroadcast(loaded);
        		}
        		else {
        			Intent notLoaded = new Intent();
        			notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
        			// ERROR_LOADING.
        			notLoaded.putExtra(EXTRA_STATUS, this.status.name());
        			notLoaded.putExtra(EXTRA_FILENAME, filename);
        			sendBroadcast(notLoaded);
        		}
        	}
        	else {
        		// cancelled
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
        	}
        	
        	// don't call stopSelf() here
        }

        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist p = currentPlaylist;
        	// With no shared playlist the job stops with ERROR_EXPANDING and an error broadcast
        	// that names neither file nor playlist.
        	if (p == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
        	
        	String playlistId = p.id;
            // Each id must name a string-array resource; a missing extra gives 0, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string turns saving off here: with the extra absent, expandedFilename
            // is null, !"".equals(null) is true, so a save is attempted and savePlaylist reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	// Catches a cancel that arrived before expanding began, while there is no builder yet
        	// for onStartCommand to flag.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, p.id);
        		p = null;
        		return;
        	}
            
            if (p != null) {
            	Resources res = getResources();
            	if (res != null) {
                	// The builder keeps the playlist's id and name and, below, its creator, info,
                	// annotation and image, then takes tracks from the four resource arrays.
                	expander = new Playlist.PlaylistBuilder(p.id, p.name);
                	if (expander != null) {
                		final String[] files = res.getStringArray(filesResId);
                		final String[] titles = res.getStringArray(titlesResId);
                		final String[] descriptions = res.getStringArray(descriptionsResId);
                		final String[] trackTypes = res.getStringArray(trackTypesResId);
                		
                		expander.creator = p.creator;
                		expander.info = p.info;
                		expander.annotation = p.annotation;
                		expander.image = p.image;
                		
                		p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                	}
                	else {
                		p = null;
                	}
            	}
            	else {
            		p = null;
            	}
            }

    		// cancelled while expanding
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
        	
        	// not cancelled: update status
        	if (p != null) {
        		// EXPANDED is stored before the broadcast and before any save, which then moves
        		// the status on to SAVING and then SAVED or ERROR_SAVING.
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		// broadcast
        		if (p != null) {
        			Intent expanded = new Intent();
        			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			expanded.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = p;
        			expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
        			sendBroadcast(expanded);
        		}
        		
        		if (saveAfterExpanding)
        			savePlaylist(p, expandedFilename);
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        	
        	// don't call stopSelf() here
        }

        else if (ACTION_SAVE.equals(action)) {
        	this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist is shared when this intent is handled; a null playlist or
            // filename ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            
        	// don't call stopSelf() here
        }

        else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        }
        
        // don't call stopSelf() here
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// IntentService handles intents one at a time on its worker, so a cancel queued behind a
    	// long load would arrive too late; catching it here on the main thread flags the running
    	// loader and builder at once.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null)
        		expander.cancel();
        	
    		// onDestroy follows and repeats the cancellation for any loader or builder still
    		// pending or running.
    		stopSelf();
    	}
    	
    	// The cancel intent is still passed on, so it is queued and reaches onHandleIntent, which
    	// ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the data is young enough; otherwise it returns null with status ERROR_LOADING, STALE or
     * NOT_FOUND, or, on cancel, with LOADING left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return p;
		
		try {
			// now is taken before open, so time spent opening does not add to the age.
			final long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return p;
			
			long age = now - loader.timestamp;
			// With maxAge 86,400,000, a timestamp 90,000,000 ms old is STALE and one 1,000 ms old
			// passes; a negative age, from a timestamp later than now, is STALE too.
			if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}
			
			p = loader.readPlaylist(this);

			// always return p
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e) {
    		// FileNotFoundException is caught before IOException, its superclass, so a missing
    		// file is reported as NOT_FOUND.
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
    }
    
    /**
     * Writes through a loader built around the playlist and stored in the loader field, where
     * onDestroy's SAVING check leaves it alone; success broadcasts SAVED with the filename,
     * failure an ERROR.
     */
    private void savePlaylist(Playlist p, String fn) {
		if (p == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			
			try {
				loader.write(this, fn);
				this.setStatus(PlaylistStatus.SAVED);

    			Intent saved = new Intent();
    			saved.setAction(BROADCAST_PLAYLIST_SAVED);
    			saved.addCategory(Intent.CATEGORY_DEFAULT);
    			saved.putExtra(EXTRA_FILENAME, fn);
    			sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fn, null);
			}
		}
    }
    
	/**
	 * Updates the field and the preferences file together; commit writes synchronously, so the
	 * stored status is current before any broadcast sent afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF, status.name());
				prefsEditor.commit();
			}
		}
    }
	
	/**
	 * Reads the status field, so callers set the error status first; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

}
