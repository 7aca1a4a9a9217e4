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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * This manager handles loading, expanding, and saving the playlist. Loading and
 * saving are implemented in the {@link #loadPlaylist(String, long) } and
 * {@link #savePlaylist(Playlist, String)} methods. Expanding a collapsed
 * playlist happens right in {@link #onHandleIntent(Intent)}.
 * 
 * The playlist manager also keeps track of a static current playlist, which can
 * be accessed using the static {@link #getCurrentPlaylist()} and
 * {@link #setCurrentPlaylist(Playlist)} method.
 */
public class Audio332475_PlaylistManager extends IntentService {
    
    // Track the current playlist here.
    private static Playlist currentPlaylist;
    
    // Keep track of the loader, builder, cancelled state, and status at all times.
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Both threads read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Get the current playlist managed by the playlist manager service.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Lives only in process memory. Nothing here persists it, so it is null in a new process
        // until a LOAD or EXPAND succeeds.
        return currentPlaylist;
    }
    
    /**
     * Check whether the playlist manager service is expanding a collapsed
     * playlist.
     * 
     * @param callingContext The application context of the service; needs to be
     * passed in because this check happens from the application class.
     * 
     * @return Whether the playlist manager is expanding a collapsed playlist.
     */
    static boolean isExpanding(ContextWrapper callingContext) {
    	// Reads the persisted status rather than the instance field, so it works without a service
    	// instance. Because the value is stored in shared preferences, it keeps the last committed
    	// value even when no service is running.
    	return (getStatus(callingContext) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check whether the playlist manager service is loading or expanding a
     * playlist.
     * 
     * @param callingContext The application context of the service; needs to be
     * passed in because this check happens from the application class.
     * 
     * @return Whether the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper callingContext) {
        PlaylistStatus status = getStatus(callingContext);
        // LOADING and EXPANDING both count as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Check whether the playlist manager service is saving or expanding a
     * playlist.
     * 
     * @param callingContext The application context of the service; needs to be
     * passed in because this check happens from the application class.
     * 
     * @return Whether the playlist manager is saving or expanding a playlist.
     */
    static boolean isBusy(ContextWrapper callingContext) {
        PlaylistStatus status = getStatus(callingContext);
        // SAVING and EXPANDING count as busy. LOADING does not.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Get the status of the playlist manager.
     * 
     * @param callingContext The application context of the service; needs to be
     * passed in because this check happens from the application class.
     * 
     * @return The enum value representing the playlist manager's status.
     */
    static PlaylistStatus getStatus(ContextWrapper callingContext) {
    	// Stays UNKNOWN when the preference file has no STATUS key yet.
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	
        // The file name must match the one written in setStatus.
        SharedPreferences sharedPreferences = callingContext.getSharedPreferences(
                "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
        	if (sharedPreferences.contains("STATUS")) {
        		// valueOf throws IllegalArgumentException for a name the enum lacks. Renaming a
        		// PlaylistStatus constant therefore breaks reading a value stored before the
        		// rename.
        		retval = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
    	return retval;
    }

    /**
     * Set the current playlist that will be managed by the playlist manager
     * service.
     * 
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;        
    }
    
    /**
     * Set the status of the playlist manager in both the local scope and
     * in the shared preferences. The latter ensures that the status can also be
     * accessed from the application context.
     * 
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
    	// Always update in local scope.
    	this.status = status;
    	
    	// Also write status to the shared preferences so it can be accessed from
    	// the application context == outside this service.
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast a playlist manager error.
     * 
     * @param filename The filename of the playlist JSON file to which the error
     * applies.
     * @param id The ID of the playlist that is about to be expanded.
     */
    private void broadcastError(String filename, String id) {
        // Something went wrong. Broadcast an error message.
        final Intent intent = new Intent();
        intent.setAction(
                "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (id != null) {
            intent.putExtra(
                    "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(intent);        
    }

    /**
     * Load a playlist from a JSON formatted file on disk.
     * 
     * @param filename The filename on disk.
     * @param maxAgeMillisecs If a value higher than zero is specified, this argument can be
     * used to indicate the maximum age of the playlist on disk (in milliseconds). If the
     * playlist on disk is older than the value specified, it will not be loaded and null will
     * be returned.
     * 
     * @return A Playlist instance containing a playlist that was read from disk.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        
        // Set up playlist loader.
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first or
            // NOT_FOUND is never set.
            try {
                // Check the age of the file on disk.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
				
                // If the Playlist Loader did not cancel and is not in error mode,
				// proceed with loading the file. Else, return null.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if ((loader.isCancelled()) || loader.hasFailed()) return playlist; 
                
				// Example: maxAgeMillisecs 86400000 and a file modified 25 hours ago gives an age
				// of 90000000, which makes it STALE. A modification time in the future gives a
				// negative age, which is also STALE.
				long age = now - loader.timestamp;
                // A maxAgeMillisecs of zero or less turns the age check off.
                if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                    // File is not too old: load it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // File is too old: return null.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // File not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Something else went wrong.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }           
        }
        
        return playlist;
    }
    
    /**
     * Save the current playlist in JSON format, so it can be restored upon
     * subsequent program starts.
     * 
     * @param playlist The playlist to save to disk.
     * @param filename The filename on disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If we already know it won't work, don't try...
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // A null or empty filename still reaches broadcastError, which then omits the FILENAME
            // extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;            
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Reuses the loader field. onDestroy skips cancelling it while status is SAVING, so the
        // write can finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // Return, in stead of broadcasting an unknown error status.
            return;
        }
        
        try {
            loader.write(this, filename);
            
            // SAVED is set only after write returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            
            // Broadcast the fact that we successfully saved the playlist.
            final Intent intent = new Intent();
            intent.setAction(
                    "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
                    filename);
            this.sendBroadcast(intent);
        } catch (IOException e) {
            // Something went wrong.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Default, no-argument constructor.
     */
    public Audio332475_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio332475_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cancel the loader (unless saving) and the expander if they are still running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves status unchanged and broadcasts nothing.
        if (intent == null) return;
        
        final String action = intent.getAction();
        String filename = null;
        if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(
                            "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
            final long maxAgeMillisecs = intent.getLongExtra(
            				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
            				DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            
            // A null or empty filename goes straight to ERROR_LOADING without touching the loader.
            if ((filename != null) && !"".equals(filename)) {
                playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Check whether the user or automated workings cancelled or
                // destroyed the loader.
                if (cancelled || !((loader == null) ||
                                    !loader.isCancelled())
                              ||
                              !((expander == null) ||
                                    !expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                    	if (playlist != null) {
                    		// Set before broadcasting so receivers calling getCurrentPlaylist see
                    		// the new playlist.
                    		setCurrentPlaylist(playlist);

                    		final Intent i = new Intent();
                    		i.setAction(
                    				"com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		i.putExtra(
                    				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
                    				filename);
                    		this.sendBroadcast(i);
                    	}
                    } else {
                        // Something went wrong. Broadcast an error message.
                        final Intent i = new Intent();
                        i.setAction(
                                "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(
                                "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS",
                                status.name());
                        i.putExtra(
                                "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
                                filename);
                        this.sendBroadcast(i);
                    }                        
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }                
        } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
        	Playlist playlist = null;
        	String errorId = null;
        	
        	// Expansion needs a current playlist. Its id, name and metadata seed the builder.
        	final Playlist collapsed = getCurrentPlaylist();
        	if (collapsed != null) {
        		// Captured early so error broadcasts can name the playlist even when expansion
        		// fails.
        		errorId = collapsed.id;
        		final int filesId = intent.getIntExtra(
        				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
        		final int titlesId = intent.getIntExtra(
        				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
        		final int descriptionsId = intent.getIntExtra(
        				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		final int trackTypesId = intent.getIntExtra(
                        "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		boolean saveToDiskAfterExpanding = false;
        		filename = intent.getStringExtra(
        				"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
        		// A null filename also passes this check. savePlaylist then rejects it with
        		// ERROR_SAVING.
        		if (!"".equals(filename)) {
        			saveToDiskAfterExpanding = intent.getBooleanExtra(
        					"com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        					false);
        		}
        		
        		// Try to expand the playlist. Only do so if this service wasn't
        		// cancelled meanwhile.
        		if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsed.id);
        			playlist = null;
        			return;
        		} else {
        			if (collapsed != null) {
        				Resources resources = this.getResources();
        				if (resources != null) {
        					// Stored in the field so a CANCEL arriving on the main thread can
        					// reach it.
        					expander = new Playlist.PlaylistBuilder(collapsed.id, collapsed.name);
            				if (expander != null) {
            					final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The id and name already went through the constructor. The
                                // remaining metadata is copied here.
                                expander.description = collapsed.description;

                                // Copy over other relevant information.
                                expander.creator = collapsed.creator;
                                expander.copyright = collapsed.copyright;
                                expander.info = collapsed.info;                                

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                             .build();
            				}
        				}                                
        			}
        		}
        		
        		// Check whether the expander was cancelled. If not, publish the playlist.
        		if ((expander != null) && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorId);
        		} else if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				
                    if (playlist != null) {
                    	// Replaced before the broadcast so receivers read the expanded playlist.
                    	setCurrentPlaylist(playlist);
                    	
                		final Intent i = new Intent();
                		i.setAction(
                		        "com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                		i.putExtra(
                		        "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.PLAYLIST_ID",
                		        playlist.id);
                		this.sendBroadcast(i);
                    }
                    
    				// Write the playlist to disk if the intent parameter explicitly
    				// specified so.
        			if (saveToDiskAfterExpanding) {
        			    // Runs on the same worker thread, so status moves EXPANDED, then SAVING,
        			    // then SAVED or ERROR_SAVING.
        			    savePlaylist(playlist, filename);
        			}
        		} else {
        			// Update status to ERROR and get outta here.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, errorId);        			
        		}
        	} else {
        		// Update status to ERROR and get outta here.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
        	}
        } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.SAVE".equals(action)) {
            // Save the current playlist.
            setStatus(PlaylistStatus.SAVING);
            
            // May be null. savePlaylist then reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(
                            "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);            
        } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.CANCEL".equals(action)) {
        	// Nothing to do. Cancelling happens in onStartCommand();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect while the worker is still busy
            // with an earlier intent.
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy cancel the loader and expander again. The
                // flag is per instance, so a later start begins uncancelled.
                stopSelf();
            }
        }
        
        // Passing to super queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
