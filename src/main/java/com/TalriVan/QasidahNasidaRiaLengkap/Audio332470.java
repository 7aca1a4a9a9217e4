/*
 * Shows an audio playlist in a RecyclerView with a play, pause, previous, next, shuffle and repeat
 * control bar, and drives playback through a bound AudioService that reports back through
 * broadcasts. In onCreate the playlist is either built straight from resource arrays or, when the
 * resources call for expansion, requested from Audio332470_PlaylistManager, whose load, expand and
 * error results arrive through PlaylistManagerReceiver. onStart binds the service and registers
 * the receivers, onServiceConnected reconciles the local and service playlists, and onStop saves,
 * unbinds and unregisters, so those calls are paired per visible session. Shuffle and repeat modes
 * live in a named preferences file and are reapplied to each playlist built or loaded here.
 * Long-press menu entries set a track as ringtone, notification or alarm sound through a
 * write-settings and storage permission flow, share it, or open a track info dialog filled by a
 * background task.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TalriVan.QasidahNasidaRiaLengkap.Playlist.PlaybackMode;
import com.TalriVan.QasidahNasidaRiaLengkap.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for each control-bar button wired in onCreate and also the
 * adapter's row click and long-press listener, so onClick, onItemClick and onCreateItemContextMenu
 * all run on this activity.
 */
public class Audio332470 extends AndromoActivity implements  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
        /**
         * Shared by all instances; isParentReachable asks it whether the "material" parent screen
         * can be navigated to.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        private static boolean sEnabled = true;    // this class is enabled by default
        /**
         * Holds the swatch colour last received in onToolbarSwatchReady, which paints the
         * background of the music_controls bar; it is written only when that colour is not -1.
         */
        private int toolbarColor;
        private Toast toast = null;

        // Placeholder colors used until the toolbar swatch is known
        private int accentColor = -536870913;
        /**
         * applyThemeColor reassigns both: accentColor tints play, pause, prev and next, the time
         * and title labels, and the active state of the shuffle and repeat icons, while
         * toolbarIconColor tints those two icons in their inactive state.
         */
        private int toolbarIconColor = -536870913;

        // Service binding
        private boolean serviceBound = false;
        /**
         * Set just before bindService so that onStart and playTrack do not issue a second bind
         * while the first connection is still pending; onServiceConnected sets serviceBound and
         * onStop clears both.
         */
        private boolean serviceBinding = false;

        // Service reference
        private AudioService audioService;

        // Toolbar controls
        private TextView trackTitleView;
        /**
         * These views are looked up lazily and cached; onStop drops trackTitleView and progressBar
         * so the next lookup after a restart finds them again, and updateSeekBar writes the title
         * only while trackTitleView is null.
         */
        private SeekBar progressBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Decided from the track type and file arrays; when true the playlist is owned by the
         * playlist manager service through load, expand and save requests instead of being built
         * inline, and the refresh menu action is offered.
         */
        private boolean playlistExpandable;
        /**
         * When set, the next refreshList or onServiceConnected starts track 0 and clears it;
         * onCreate resets it to false.
         */
        private boolean refreshPending;
        /**
         * Captured in onCreateOptionsMenu only when a refresh action is needed; expanding its
         * action view is how refresh progress is shown.
         */
        private MenuItem refreshMenuItem;
        /**
         * Records a request to show refresh progress made before the options menu existed, so
         * onCreateOptionsMenu can replay it; it is saved in the instance state so the request also
         * survives a rotation.
         */
        private boolean startProgressWhenReady;
        private boolean needRefreshAction;
        /**
         * True only between onRetainCustomNonConfigurationInstance and the following onPause,
         * which resets it.
         */
        private boolean retainingConfig;
        /**
         * Display rotation read in onCreate; stays -1 if no default display is returned.
         */
        private int rotation = -1;

        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * Resolved once in onCreate and used when sharing to name the app if no track text can be
         * built.
         */
        int defaultNameResId = -1;

        /**
         * Two preference stores are in play: this named file, read through the no-argument
         * getPreferences(), keeps the shuffle and repeat modes, while the list index, player state
         * and current track go to the activity's own file through getPreferences(MODE_PRIVATE).
         */
        private static final String PREFS_NAME = "com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity";
        private static final String PLAYER_STATE_KEY = "playerState";
        private static final String CURRENT_TRACK_KEY = "currentTrack";
        private static final String LIST_INDEX_KEY = "listIndex";
        private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
        private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

        // Cache service
        private boolean cacheServiceBound;
        /**
         * Set only by cacheServiceConnection; each use checks for null and the cache menu actions
         * fall back to sending intents to AudioCacheService.
         */
        private AudioCacheService audioCacheService;
        /**
         * Cancelled and dropped in onStop, so a sync does not run on past the visible session.
         */
        private CacheSyncTask cacheSyncTask;

        /**
         * True while the track info dialog is up; cleared by its OK button or by cancelling, and
         * saved so onCreate knows a dialog was open.
         */
        boolean showingTrackInfo;
        /**
         * Mirrors the last text passed to setTrackTitle so the title bar can be restored in
         * onCreate and compared against the no_track string by the receiver.
         */
        private String statusText;

        private Playlist playlist;
        /**
         * Item whose info is being fetched: set before showDialog(WAITING_DIALOG_ID), consumed in
         * onPrepareDialog, and stored as a parcelable under STATE_GETTING_TRACK_INFO so a fetch
         * interrupted by recreation can start again.
         */
        AudioItem pendingItem;
        private BackgroundTask loadTask;
        /**
         * The running info task; its callbacks act only while this is non-null, so nulling it on
         * cancel, on destroy or in showTrackInfo makes late results be dropped.
         */
        InfoLoadTask infoTask;
        /**
         * URL of the last live stream whose status fetch failed with an IOException;
         * onPrepareDialog skips a new fetch for that same URL.
         */
        volatile String lastBadHtml;
        /**
         * STATE_GETTING_TRACK_INFO stores the pending AudioItem parcelable, while
         * STATE_SHOWING_TRACK_INFO stores the dialog-visible boolean.
         */
        private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
        private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
        private static final String STATE_LAST_HTML = "LastBad7Html";
        private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
        private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
        private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
        private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
        private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String STATE_STATUS_TEXT = "StatusText";
        /**
         * Flipped on every blink tick; the tick shows the label when it is true and hides it when
         * false.
         */
        private boolean blinkVisible = false;
        /**
         * Created while the activity is constructed on the UI thread, so runnables posted from the
         * info task callbacks run there; it also defers dialog changes until the current call has
         * returned.
         */
        private final Handler handler = new Handler();

        /**
         * These flags gate the context-menu entries and the share action; all start enabled.
         */
        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;
        private boolean shareMenuEnabled = true;
        private boolean shareActionEnabled = true;


        /**
         * Inflates the control bar, wires listeners, restores the info dialog and playback UI
         * state, then either builds the playlist from resources or asks the playlist manager for
         * one; the theme colour is applied last, once every control exists.
         */
        @Override
    public void onCreate( Bundle savedInstanceState )
    {
            // Always call the superclass first
            super.onCreate( savedInstanceState );

            this.setToolbarTitle( R.string.Audio332470_activity_title );

            // Add audio controls
            ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
            // The stub is optional in the layout; when present it is swapped for music_controls
            // once, and an inflation that yields no view hides it.
            if( stub != null )
            {
                stub.setLayoutResource( R.layout.music_controls );
                // With View.NO_ID the inflated root keeps the id from its own layout instead of
                // taking one from the stub.
                stub.setInflatedId( View.NO_ID );
                View inflated = stub.inflate();
                if( inflated == null )
                {
                    stub.setVisibility( View.GONE );
                }
            }

            // Get common views and add listeners
            if( this.playButton == null )
            {
                this.playButton = (ImageButton) findViewById( R.id.play );
            }
            // Each control may be absent from the layout, so a listener is added only to the
            // buttons actually found; the null checks on the fields keep views found earlier.
            if( playButton != null )
            {
                playButton.setOnClickListener( this );
            }
            if( this.pauseButton == null )
            {
                this.pauseButton = (ImageButton) findViewById( R.id.pause );
            }
            if( pauseButton != null )
            {
                pauseButton.setOnClickListener( this );
            }

            ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
            if( prevButton != null )
            {
                prevButton.setOnClickListener( this );
            }
            ImageButton nextButton = (ImageButton) findViewById( R.id.next );
            if( nextButton != null )
            {
                nextButton.setOnClickListener( this );
            }

            ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
            if( shuffleButton != null )
            {
                shuffleButton.setOnClickListener( this );
            }
            ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
            if( repeatButton != null )
            {
                repeatButton.setOnClickListener( this );
            }

            // Setup recycler/adapter
            this.recyclerView = (RecyclerView) findViewById( R.id.recycler );
            // The rows never change the RecyclerView's own size, so adapter changes skip relayout
            // of the list container.
            this.recyclerView.setHasFixedSize( true );

            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(this.layoutManager);

            // -1 marks an unresolved id, so the lookup happens once per instance.
            if (defaultNameResId == -1) {
                defaultNameResId = AppName.getDefaultNameResId(this);
            }

            boolean gettingTrackInfo;
            // Restore saved state if necessary
            if( savedInstanceState != null )
            {
                // gettingTrackInfo starts as the dialog flag and becomes true when a pending item
                // was saved too, so either an open info dialog or an unfinished fetch makes
                // loadPlaylist below get a zero age limit.
                gettingTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
                this.showingTrackInfo = gettingTrackInfo;
                this.lastBadHtml = savedInstanceState.getString( STATE_LAST_HTML );
                this.pendingItem = (AudioItem) savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
                if( pendingItem != null )
                {
                    gettingTrackInfo = true;
                }
                this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE );
                this.trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
                this.trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
                this.trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
                this.trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
                this.trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
                this.trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );
                this.statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
                // Puts back the last title text, since the recreated view would otherwise show its
                // layout default.
                if( statusText != null )
                {
            	    setTrackTitle( statusText );
                }
                this.startProgressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_READY );
                this.needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
                this.playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
            }
            else
            {
                gettingTrackInfo = false;
            }

            this.refreshPending = false;
            // If the manager is already loading, the playlist will come through
            // PlaylistManagerReceiver, so nothing is built here.
            if (!Audio332470_PlaylistManager.isLoading( this))
            {
                this.playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio332470_track_types, R.array.Audio332470_track_files );
                if( playlistExpandable )
                {
                    // Ensure there will be a refresh action available for the options menu
                    this.needRefreshAction = true;
                    // Accept a saved playlist up to a day old unless track info is being restored
                    loadPlaylist( (!this.showingTrackInfo && !gettingTrackInfo) ? MILLISECONDS_IN_A_DAY : 0L );
                }
                else
                {
                    // Build the playlist directly from the resources
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                    // The same path expandPlaylist builds from PLAYLIST_DIRECTORY and PLAYLIST_ID.
                    builder.path = "Audio332470/playlist_811373_633959_332470";
                    Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, R.array.Audio332470_track_files,
                        R.array.Audio332470_track_titles, R.array.Audio332470_track_descriptions,
                        R.array.Audio332470_track_types );
                    // Shuffle and repeat come from preferences, so the stored choice is what the
                    // new list starts with.
                    resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                    resourceBuilder.playbackMode = this.getShuffleMode();
                    resourceBuilder.repeatMode = this.getRepeatMode();
                    resourceBuilder.ownerClass = this.getClass().getName();
                    this.playlist = resourceBuilder.build();
    
                    // Attaches the adapter and scrolls to the saved index; onServiceConnected
                    // later reconciles this list with the service's.
                    refreshList();
                }
            }
            else
            {
                // Without saved state the expandable flag is recomputed and copied into
                // needRefreshAction; with saved state the restored flags are kept.
                if( savedInstanceState == null )
                {
                    this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio332470_track_types, R.array.Audio332470_track_files );
                }
                // If an expansion is still running from an earlier request, refresh progress is
                // shown or deferred until the menu exists.
                if( Audio332470_PlaylistManager.isExpanding( this) )
                {
                    // Playlist is still expanding from a previous call
                    showRefreshAction();
                }
            }

            // Hardware volume keys adjust the music stream while this screen is in front.
            this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

            AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

            Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
            if( display != null )
            {
                this.rotation = display.getRotation();
            }

            // -1 tells applyThemeColor to derive the accent from the toolbar theme;
            // onToolbarSwatchReady reapplies colours when a swatch arrives.
            applyThemeColor( -1 );

    }

        @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Navigation up is allowed only when the shared checker confirms the "material" parent is
     * reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString( R.string.Audio332470_activity_title );
    }

    /**
     * Writes the list scroll position, player state and current index while the activity can still
     * do so; retainingConfig is reset afterwards so it covers only the configuration change in
     * progress.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        // Reset flag
        this.retainingConfig = false;
    }

    /**
     * Returns "audio_event": the lower-cased activity type with an "_event" suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
    }

    /**
     * Marks that the instance is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status triggers a fresh expansion
     * and returns, a SAVED status reloads the file if it is at most a day old, and any other
     * status leaves the current list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( playlistExpandable )
        {
            AdHelper.resume();

            PlaylistStatus status = Audio332470_PlaylistManager.getStatus( this) ;
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED )
            {
        	    loadPlaylist( MILLISECONDS_IN_A_DAY );
            }
        }
    }

    /**
     * Reads the player type preference, binds to AudioService with the START action, and registers
     * the three receivers; each step is guarded so a repeated onStart without onStop neither
     * rebinds nor registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType( this );
        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in serviceConnection.onServiceConnected.
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        }
        if( audioServiceReceiver == null )
        {
            // AudioServiceReceiver tells these broadcasts apart by comparing the action string.
            IntentFilter filter = new IntentFilter( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if( playlistManagerReceiver == null )
        {
            // Load, not-loaded, saved, expanded and error results of the playlist manager for this
            // screen's playlist.
            IntentFilter filter = new IntentFilter( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Before the service connects audioService is null, so this call disables the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the last failed URL, the dialog
     * flag and scroll offset, the track info texts, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState( Bundle state )
    {
            super.onSaveInstanceState( state );

            if( pendingItem != null ) {
                state.putParcelable( STATE_GETTING_TRACK_INFO, pendingItem );
            }
            state.putString( STATE_LAST_HTML, lastBadHtml );
            state.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
            // The scroll offset is captured only while the dialog is open; otherwise no offset is
            // written and onCreate falls back to 0.
            if( showingTrackInfo && (trackInfoView != null) )
            {
                View scv = trackInfoView.findViewById( R.id.scrollview );
                if( scv != null )
                {
                    this.trackInfoScrollY = scv.getScrollY();
                    state.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
                }
            }
            // Save track info variables in case the screen was rotated before fetching could complete
            state.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
            state.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
            state.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
            state.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
            state.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
            state.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
            state.putBoolean( STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady );
            state.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
            state.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
            state.putString( STATE_STATUS_TEXT, statusText );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the service,
     * stops the pause blink, unregisters the receivers, and clears the cached title and seek bar
     * views and the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if( playlistExpandable && !Audio332470_PlaylistManager.isSaving( this) )
        {
            savePlaylist();
        }

        // Stop synching with the service and get rid of it if necessary
        if( this.cacheSyncTask != null )
        {
            this.cacheSyncTask.cancel( true );
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, because bindService registered the
        // connection as soon as it was called.
        if( serviceBound || serviceBinding )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blink again for a paused service.
        stopBlinking();
        if( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes setTrackTitle and updateSeekBar look the views up again after a
        // restart.
        this.trackTitleView = null;
        this.progressBar = null;
        hideRefreshAction();
    }

    /**
     * Cancelling and nulling infoTask makes any result still on its way be ignored, since the
     * callbacks check that field.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop any background tasks still running
        if( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }

        // Be safe and unset references
        this.pendingItem = null;

        audioService = null;

    }

    /**
     * Builds the two managed dialogs once per id; the info view is kept in trackInfoView because
     * onPrepareDialog fills it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch( id )
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both closing paths clear the flag, so the dialog is not treated as open when
                    // state is saved.
                    public void onClick( DialogInterface dialog, int which ) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case WAITING_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ));
                dialog.setIndeterminate( true );
                // Cancelling the wait stops the fetch, forgets the pending item, and removes the
                // dialog so the next request goes through onCreateDialog again; it acts only if a
                // task is still recorded.
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface d ) {
                        if( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( WAITING_DIALOG_ID );
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Runs on every showDialog: for the info dialog it fills each section from the trackInfo
     * fields, and for the waiting dialog it starts the background fetch whose callback later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog d )
    {
        super.onPrepareDialog( id, d );

        if( id == DIALOG_TRACK_INFO )
        {
            if( showingTrackInfo && (trackInfoView != null) )
            {
                TextView tv = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( tv != null )
                {
                    // A missing or empty title falls back to the track_has_no_title string.
                    tv.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString( R.string.track_has_no_title ));
                }

                // Each optional section has a heading, a divider line and a text view; all three
                // are shown when the value has text and hidden otherwise.
                View vTitle = trackInfoView.findViewById( R.id.artist_heading );
                View vLine = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.VISIBLE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if( tv != null ) {
                        tv.setText( trackInfoArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.GONE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.GONE);
                    }
                    if( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vTitle = trackInfoView.findViewById( R.id.album_heading );
                vLine = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.VISIBLE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if( tv != null ) {
                        tv.setText( trackInfoAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.GONE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.GONE);
                    }
                    if( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vTitle = trackInfoView.findViewById( R.id.year_heading );
                vLine = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.VISIBLE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if( tv != null ) {
                        tv.setText( trackInfoYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.GONE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.GONE);
                    }
                    if( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vTitle = trackInfoView.findViewById( R.id.shoutcast_heading );
                vLine = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.VISIBLE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if( tv != null ) {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.GONE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.GONE);
                    }
                    if( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vTitle = trackInfoView.findViewById( R.id.description_heading );
                vLine = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.VISIBLE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if( tv != null ) {
                        tv.setText( trackInfoDescription );
                        tv.setVisibility( View.VISIBLE );

                        // Scroll to the last position known if necessary
                        final ScrollView scv = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scv != null )
                        {
                            scv.post( new Runnable() {
                                public void run() {
                                    scv.scrollTo( 0, Audio332470.this.trackInfoScrollY );
                                }
                            });
                        }
                        // The description is the last section, so nothing further needs preparing.
                        return;
                    }
                }
                else
                {
                    if( vTitle != null ) {
                        vTitle.setVisibility(View.GONE);
                    }
                    if( vLine != null ) {
                        vLine.setVisibility(View.GONE);
                    }
                    if( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if( id == WAITING_DIALOG_ID )	// "working" progress dialog
        {
            // The pending item decides which task reads its info: live streams query stream
            // status, bundled assets read tags from an asset descriptor, and any other URL goes to
            // the remote file task.
            AudioItem item = this.pendingItem;
            if( item != null ) {
                // Example: if fetching stream X failed, lastBadHtml is X and a second request for
                // X shows the item's own info at once with empty status, while a request for
                // stream Y fetches again.
                if (item.source.isLiveStream()) {
                    // Only fetch the page again if the link differs from the last bad one
                    if (hasChanged(item.url)) {
                        final AudioItem asyncItem = item;
                        pendingItem = asyncItem;
                        InfoLoadWork onLoadWork = new InfoLoadWork() {

                            @Override
                            public void onLoadSucceeded( StreamStatus info ) {
                                // Callbacks check infoTask so results arriving after the wait was
                                // cancelled or the activity destroyed are dropped.
                                if( infoTask != null ) {
                                    showTrackInfo( asyncItem, info );
                                }
                            }

                            @Override
                            public void onLoadFailedIo( IOException e ) {
                                if( infoTask != null ) {
                                    // Remember the link so it is not fetched again
                                    lastBadHtml = asyncItem.url;
                                    showTrackInfo( asyncItem, StreamStatus.empty() );
                                }
                            }
                        };

                        StreamStatusTask task = new StreamStatusTask( onLoadWork );
                        this.infoTask = task;
                        task.execute( new String[] { item.url } );
                        return;
                    }
                    // Use what we already know
                    this.showTrackInfo( item, StreamStatus.empty() );
                    return;
                }

                final AudioItem asyncItem = item;
                pendingItem = asyncItem;
                InfoLoadWork onLoadWork = new InfoLoadWork() {

                    @Override
                    public void onLoadSucceeded( StreamStatus info ) {
                        if( infoTask != null ) {
                            showTrackInfo( asyncItem, info );
                        }
                    }

                    @Override
                    public void onLoadFailedIo( IOException e ) {
                        if( infoTask != null ) {
                            showTrackInfo( asyncItem, StreamStatus.empty() );
                        }
                    }
                };

                // Asset paths are relative to the playlist folder: folder "music" and url "a.mp3"
                // open "music/a.mp3", while a null or empty folder opens "a.mp3".
                if( item.isAsset() ) {
                    // Read the tags from the bundled asset
                    AssetInfoTask assetTask = new AssetInfoTask( onLoadWork );
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        String path = (folder != null) && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                        assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    } catch( IOException e ) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if( this.handler != null ) {
                            this.handler.post( new Runnable() {
                                public void run() {
                                    removeDialog( WAITING_DIALOG_ID );
                                    showToast( getString( R.string.error_could_not_get_selected_item ));
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets go to the remote file task with
                // their URL.
                FileInfoTask remoteTask = new FileInfoTask( onLoadWork );
                this.infoTask = remoteTask;
                remoteTask.execute( new String[] { item.url } );
                return;
            }
            // Without a pending item, such as a waiting dialog shown again after its fetch had
            // ended, the dialog is removed on the next handler turn.
            if( this.handler != null )
            {
                this.handler.post( new Runnable() { public void run() {
                    removeDialog( WAITING_DIALOG_ID ); }
                });
            }
        }
    }

    /**
     * True only for a non-null link that differs from the last failed one; a null link counts as
     * unchanged.
     */
    private boolean hasChanged( String link )
    {
        return( (link != null) && !link.equals( this.lastBadHtml ));
    }

    /**
     * Filled by fillTrackInfo, shown by onPrepareDialog, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Builds the texts for the info dialog. With real stream status the title gets the current
     * song under it, e.g. item "Radio" and song "Tune" give "Radio", two line separators, then
     * "Tune", and the stream section lists online state, listeners, peak, maximum and bitrate one
     * per line; otherwise only the item title and description are used.
     */
    private void fillTrackInfo( AudioItem item, StreamStatus info )
    {
        String info2;
        // StreamStatus.empty() is compared by reference, so only that exact instance selects the
        // plain-item branch.
        if( (info != null) && (info != StreamStatus.empty()) )
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A non-zero online value selects the online wording.
            info2 = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) + newLine;
            info2 += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
            info2 += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
            info2 += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
            info2 += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            info2 = "";
        }
        trackInfoShoutcast = info2;
        // Artist, album and year are blanked, so those sections stay hidden in this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The clear step of the info helpers: no task is running and no item is pending.
     */
    static void clearTrackInfo( Audio332470 activity )
    {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * The prepare step of the info helpers: the info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoView( Audio332470 activity )
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
     * views from the trackInfo fields through onPrepareDialog.
     */
    static void updateTrackInfoViews( Audio332470 activity )
    {
    }

    /**
     * Called from the task callbacks; the task fields are cleared at once so a second callback or
     * a cancel finds nothing, and the dialog swap is posted to the handler, where fillTrackInfo
     * must run before showDialog because onPrepareDialog reads the fields it sets.
     */
    void showTrackInfo( final AudioItem item, final StreamStatus info )
    {
        this.infoTask = null;
        this.pendingItem = null;
        if( this.handler != null )
        {
            handler.post( new Runnable() {
                public void run() {
                    removeDialog( WAITING_DIALOG_ID );
                    fillTrackInfo( item, info );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    hasChanged( item.url );
                }
            });
        }
    }

    /**
     * If the menu item exists its action view is expanded now; otherwise the request is remembered
     * until onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if any and drops a remembered request, so a later menu creation
     * does not show progress.
     */
    private void hideRefreshAction()
    {
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer( new Runnable() {
        // Each tick toggles the current time label between visible and invisible; startBlinking
        // runs it while paused and stopBlinking ends it.
        public void run() {
            if(currentTimeView != null ) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility( visibility );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the label visible after stopping so it cannot stay hidden on an off tick; does
     * nothing until the label has been looked up.
     */
    private void stopBlinking()
    {
        if( (blinkHandler != null) && (currentTimeView != null) )
        {
            blinkHandler.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void startBlinking()
    {
        if( blinkHandler != null )
        {
            blinkHandler.start();
        }
    }

    /**
     * Resets progress to 0 and the time label to "0:00", looking up the seek bar again if onStop
     * dropped it.
     */
    private void resetSeekBar()
    {
        if( progressBar == null )
        {
            progressBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if( progressBar != null )
        {
            progressBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    /**
     * With -1 the accent is the icon colour for the toolbar theme's background; any other value is
     * used directly. If the theme lacks a toolbar_theme attribute and -1 is passed, the accent
     * keeps its previous value.
     */
    private void applyThemeColor( int swatchColor )
    {
        // Apply colors
        if( swatchColor == -1 )
        {
            int themeBaseId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( themeBaseId != 0 )
            {
                int defaultColor = ThemeUtils.getThemeBackgroundColor( this, themeBaseId );
                accentColor = ThemeUtils.getIconColor( defaultColor );
            }
            
        }
        else
        {
            accentColor = swatchColor;
        }

        // Set default control color
        this.toolbarIconColor = accentColor;
        // Check for possibility of needing to adjust this color
        int themeBaseId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        // toolbarIconColor, just set equal to the accent, is replaced by a secondary colour
        // derived from the theme background and accent when a toolbar theme is found.
        if( themeBaseId != 0 )
        {
            int defaultColor = ThemeUtils.getThemeBackgroundColor( this, themeBaseId );
            toolbarIconColor = ThemeUtils.getSecondaryIconColor( defaultColor, accentColor );
        }
        
        // Play
        ImageView iv = (ImageView) findViewById( R.id.play );
        if( iv != null )
        {
            iv.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        // Pause
        iv = (ImageView) findViewById( R.id.pause );
        if( iv != null )
        {
            iv.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }

        // Track title
        TextView tv = (TextView) findViewById( R.id.track_title );
        if( tv != null )
        {
	        tv.setTextColor( this.accentColor );
        }
        
        // Time
        tv = (TextView) findViewById( R.id.time_current );
        if( tv != null )
        {
	        tv.setTextColor( this.accentColor );
        }
        
        // Prev
        iv = (ImageView) findViewById( R.id.prev );
        if( iv != null )
        {
            iv.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        // Next
        iv = (ImageView) findViewById( R.id.next );
        if( iv != null )
        {
            iv.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        // Shuffle
        iv = (ImageView) findViewById( R.id.indicator_shuffle );
        if( iv != null )
        {
            iv.setColorFilter( this.toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
        // Repeat
        iv = (ImageView) findViewById( R.id.indicator_repeat );
        if( iv != null )
        {
            iv.setColorFilter( this.toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
        // Duration
        tv = (TextView) findViewById( R.id.time_total );
        if( tv != null )
        {
	        tv.setTextColor( this.accentColor );
        }
    }
    
    // Provide realtime progress bar and time updates
    private final Runnable progressUpdater = new Runnable()
    {
        // Each run copies the service position into the seek bar and label and reschedules itself
        // 1000 ms later while playing, so the loop ends on the first run after playback stops; a
        // position of -1 shows "0:00".
        public void run()
        {
            if( audioService != null )
            {
                if( progressBar != null )
                {
                    int position = audioService.getPosition();
                    if( position != -1 )
                    {
                        progressBar.setProgress( position );
                        // Set time portion of label
                        setCurrentTimeText( TimeFormat.format( position ));
                    }
                    else
                    {
                        progressBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    // Check if we should update again
                    if( audioService.isPlaying() )
                    {
                        // Call update again in one second
                        progressBar.postDelayed( Audio332470.this.progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Enables the seek bar only when the bound service holds this screen's playlist; then it sets
     * the maximum to the track duration, shows position and total time, starts the one-second
     * updater while playing, installs the seek listener and syncs the play and pause buttons. In
     * every other case the bar is disabled.
     */
    private void updateSeekBar()
    {
        // Get the progress bar
        this.progressBar = (SeekBar) findViewById( R.id.seekbar );
        if( this.progressBar != null )
        {
            // Check for media player object
            if( (audioService != null) && (isPlaylistCurrent()))
            {
                // Enable the control
                this.progressBar.setEnabled( true );

                if( audioService.hasTrack() )
                {
                    // The maximum is the duration in the unit getPosition reports, so progress
                    // values and seekTo share one scale.
                    progressBar.setMax( audioService.getDuration() );

                    // Set label
                    if( trackTitleView == null ) {
                        // Only reached when the cached title view was dropped, as after onStop or
                        // playTrack; otherwise the receiver keeps the title current.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // Check for playing position
                    int position = audioService.getPosition();
                    String currentTime;
                    if( position != -1 )
                    {
                        progressBar.setProgress( position );
                        currentTime = TimeFormat.format( position );
                    }
                    else
                    {
                        progressBar.setProgress( 0 );
                        currentTime = "0:00";
                    }
                    setCurrentTimeText( currentTime );

                    // Set total duration
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format( duration ) : "0:00" );

                    // Check if we should update again
                    if( audioService.isPlaying() )
                    {
                        // Call update again in one second
                        progressBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    this.progressBar.setProgress( 0 );
                }

                // Create a seekbar change listener inline
                progressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek, and only in the current playlist; the label follows
                    // the thumb in either case.
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if( fromUser && (audioService != null) )
                        {
                            if( isPlaylistCurrent())
                            {
                                audioService.seekTo( progress );
                            }

                            // Set time portion of label
                            setCurrentTimeText( TimeFormat.format( progress ));
                        }
                    }

                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                        // Nothing to do
                    }

                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                        // Nothing to do
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            // Disable the control
            this.progressBar.setEnabled( false );
        }
    }
    
    /**
     * Pause is visible only when playing is true and the service holds this screen's playlist;
     * e.g. while another playlist plays, play stays visible here.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean currentPlaylist = playing && this.isPlaylistCurrent();
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            if( currentPlaylist)
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            if( currentPlaylist )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }
    

    /**
     * The service may hold another screen's playlist, so sameness is checked through isSameAs;
     * false while unbound or before a playlist exists.
     */
    private boolean isPlaylistCurrent()
    {
        return( (this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs( this.audioService.getPlaylist() )));
    }

    /**
     * False while the cache service is unbound or for a null or empty URL; otherwise checks that a
     * file exists at the cache path.
     */
    private boolean isCachedFilePresent( String url )
    {
        return( (this.audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File( this.audioCacheService.getPath( url )).exists());
    }
    
   /**
    * Stores to the activity's own preferences, not PREFS_NAME; refreshList reads LIST_INDEX_KEY
    * back to scroll, and commit writes before returning.
    */
   private void savePlaylistState()
    {
        if( this.layoutManager != null )
        {
            // Remember the first fully visible list position
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty list.
            // 0 is stored instead, so refreshList scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences( MODE_PRIVATE );
            if( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null )
                {
                    // Store values between instances here
                    editor.putInt( LIST_INDEX_KEY, listIndex );

                    // Player state and index are written only when a playlist exists; otherwise
                    // the earlier stored values remain.
                    if( this.playlist != null )
                    {
                        editor.putString( PLAYER_STATE_KEY,
                                         this.playlist.playerState.name());
                        editor.putInt( CURRENT_TRACK_KEY,
                                        this.playlist.getCurrentIndex() );
                    }

                    // Commit to storage
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        // Check for ability to write system settings like Ringtone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * The pending request code and track position; -1 in both means no request, and each end of
     * the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionOption = -1;

    /**
     * Runs after the system write-settings screen; the result code is not consulted, only whether
     * the grant is now present. With the grant the saved request continues into the storage
     * permission step, otherwise it is forgotten.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch( requestCode )
        {
            case REQUEST_CHANGE_WRITE_SETTINGS:

                if (canWriteSettings())
                {
                    if( this.pendingPermissionRequest != -1 && this.pendingPermissionOption != -1 )
                    {
                        // User accepted, allow system change to be made.
                        handleRingtoneRequest( this.pendingPermissionRequest, pendingPermissionOption );
                    }
                }
                else
                {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionOption = -1;
                }
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }


    /**
     * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for
     * storage permission requests.
     */
    static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Saves the request, then asks the user; OK opens the system page for this package with
     * REQUEST_CHANGE_WRITE_SETTINGS, which onActivityResult picks up, while Cancel or dismissal
     * forgets the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int option)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionOption = option;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Take user to settings page
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        // Reset request codes
                        pendingPermissionRequest = -1;
                        pendingPermissionOption = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog( getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                // Reset request codes
                pendingPermissionRequest = -1;
                pendingPermissionOption = -1;
            }
        });

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * goes to cancelListener.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * These codes serve both as the permission request code and to pick the ringtone type in
     * handleRingtoneRequest and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // pendingPermissionOption holds the list position saved by handleRingtoneRequest; a grant
        // applies the sound, a denial does nothing more, and in every case the pending request is
        // cleared afterwards.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, allow system change to be made.
                    this.setAsSound( this.pendingPermissionOption, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, allow system change to be made.
                    this.setAsSound( this.pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, allow system change to be made.
                    this.setAsSound( this.pendingPermissionOption, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Done with this request
        this.pendingPermissionRequest = -1;
        this.pendingPermissionOption = -1;
    }

    /**
     * Second step after the write-settings check: with storage permission the sound is set at
     * once, otherwise a rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult finishes the request.
     */
    private void handleRingtoneRequest( int requestCode, int option )
    {
        // Remember the request while the permission prompt is shown
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionOption = option;

        // Check if the Storage permission has been granted
        if( ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // When the system suggests a rationale, the prompt is raised only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which )
                        {
                            // The request code comes from pendingPermissionRequest, so it must
                            // still hold the value saved when this dialog opened.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // This requests the permission.
                                ActivityCompat.requestPermissions(Audio332470.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            }

                            default:
                            {
                                // Reset request codes
                                pendingPermissionRequest = -1;
                                pendingPermissionOption = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog( getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                        // Reset request codes
                        pendingPermissionRequest = -1;
                        pendingPermissionOption = -1;
                    }
                });
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Permission has already been granted
        switch( requestCode ) {
            // Permission already granted: the code picks the ringtone type and option is the list
            // position.
            case REQUEST_RINGTONE_PERMISSION:
                this.setAsSound( option, RingtoneManager.TYPE_RINGTONE );
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                this.setAsSound( option, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case REQUEST_ALARM_PERMISSION:
                this.setAsSound( option, RingtoneManager.TYPE_ALARM );
                break;
        }

        // Done with this request
        this.pendingPermissionRequest = -1;
        this.pendingPermissionOption = -1;
    }
    
    /**
     * Set from the player type preference in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * On connect the service instance is taken from the local binder, the UI is synced, and the
     * two playlists are reconciled: a matching non-empty service list replaces the local one so
     * both share an instance, a missing or empty service list is replaced by the local one, and a
     * different non-empty list is left playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Get the service instance
            audioService = (AudioService) ( (LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Check if paused
            if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                // Resumes the blink that onStop stopped when the service comes back paused.
                startBlinking();
            }
            
            // The audio service is not guaranteed to be using the same playlist.
            if( (playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs( serviceList )) {
                        playlist = serviceList;
                        // Every time a playlist is handed over, startIndex is reset to 0 and
                        // auto-advance is cleared. The other places that call setPlaylist do the
                        // same, and a new hand-over path should keep this pairing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A start deferred until the service connected runs now that both playlist and
                // service exist.
                if( refreshPending )
                {
                    playTrack( 0 );
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        public void onServiceDisconnected( ComponentName name )
        {
            // Only the bound flag changes; audioService keeps its reference until onDestroy or the
            // next connection.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

	// Receiver for notifications from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Updates the control bar from service broadcasts, but only while the service holds this
     * screen's playlist, so playback of another list leaves this bar untouched.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( ! isPlaylistCurrent()) return;
            if( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals( action ))
            {
                // The state extra names a PlaybackState constant; Preparing and Playing show
                // pause, Stopped resets the bar, and Paused shows play and starts the blink.
                String stateName = intent.getStringExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE" );
                intent.getIntExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0 );
                switch( AudioService.PlaybackState.valueOf( stateName ))
                {
                    case Preparing:
                    {
                        if( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if( progressBar != null )
                        {
                            progressBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // Clears the title on stop unless it already shows the no_track text,
                        // which is kept.
                        if( (statusText != null) && !statusText.equals( getString( R.string.no_track ))) {
                            setTrackTitle( "" );
                        }
                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        // Player is currently paused
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Redraw the list so the current track state is shown
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are rebound after any state change so each row can show the new play state.
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals( action ))
            {
                if( progressBar != null )
                {
                    // The seek position extra drives bar and label directly; 0 when missing.
                    int position = intent.getIntExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0 );
                    progressBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ));
                }
            }
            else if( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                String text = intent.getStringExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT" );
                // Empty or null text becomes no_track; non-empty text is blanked while stopped
                // unless the title currently shows no_track.
                if( (text != null) && (text.length() != 0) )
                {
                    if( (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals( getString( R.string.no_track ))) {
                        text = "";
                    }
                }
                else
                {
                    // Null or empty argument for now playing text
                    text = getString( R.string.no_track );
                }
                setTrackTitle( text );
            }
            else if( "com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals( action ))
            {
                String message = intent.getStringExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE" );
                if( message != null )
                {
                    // An error message replaces the title; a null message changes nothing.
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * On connect the cache service instance is taken from the binder and told to queue loading
     * this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Get the service instance
            audioCacheService = (AudioCacheService) ( (LocalBinder) service ).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad( "Audio332470_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Moves the local list's current index to the track the service is actually on, copies the
     * service's player state into it, and hands it to the service. If the service holds a
     * different playlist the method returns without touching either.
     */
    private void syncServicePlaylist( Playlist localList )
    {
        if( (this.audioService != null) && (localList != null) ) {
            Playlist serviceList = this.audioService.getPlaylist();
            if( serviceList != null ) {
                Playlist.clearComparisonCache();
                // When the service's list already equals this screen's list, the index is left
                // alone and only the player state is copied.
                if( ! serviceList.isEqualTo( playlist )) {
                    // Ensure this is the same playlist
                    if( ! serviceList.isSameAs( localList )) {
                        return;
                    }
                    // Example: the service reports index 4, but local item 4 is not the playing
                    // track; the playing item is found at local index 7, so 7 becomes current. If
                    // neither the item nor its URL is found, -1 fails isValidIndex and the index
                    // is left unchanged.
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's current index is trusted only when the local list has the item
                    // that is actually playing at it. Otherwise the playing item is looked up in
                    // the local list, first as an item and then by URL. If no item is playing at
                    // all, the index becomes -1.
                    if( (serviceIndex == -1) || !AudioItem.isSameTrack(
                            localList.getItem( serviceIndex ), this.audioService.getCurrentItem()) ) {
                        // Use the track playing in the service to find the local index
                        AudioItem item = this.audioService.getCurrentItem();
                        if( item != null ) {
                            serviceIndex = localList.indexOf( item );
                            if( serviceIndex == -1 ) {
                                // Fall back to URI
                                serviceIndex = localList.indexOfUrl( item.url );
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if( localList.isValidIndex( serviceIndex )) {
                        localList.setCurrentIndex( serviceIndex );
                    }
                }

                // Update the duplicate play state
                localList.playerState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which then receives the local one.
            this.audioService.setPlaylist( localList );
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes both indicator icons from the stored modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }


    /**
     * PLAYLIST_DIRECTORY and PLAYLIST_ID form the same path onCreate uses for the resource-built
     * playlist; PLAYLIST_FILENAME names the file the manager loads and saves.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio332470";
    private static final String PLAYLIST_FILENAME = "Audio332470_playlist.json";
    private static final String PLAYLIST_ID = "811373_633959_332470";

    /**
     * A receiver used by this activity to relay transient playlist
     * status notifications such as saving playlist and playlist loaded
     * and playlist unloaded status.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one with the
     * stored shuffle and repeat modes, is reconciled with the service and redisplayed; a missing
     * file triggers an expansion; and a finished or failed expansion hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Decided before playlist is replaced, so the check compares the service's list
                // with the old local list: it is false with no service or when the service holds a
                // different playlist.
                boolean serviceNeedsPlaylistUpdate = true;
                if( (audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs( playlist ))) {
                    serviceNeedsPlaylistUpdate = false;
                }
                RepeatMode rpt = getRepeatMode();
                PlaybackMode mode = getShuffleMode();
                Playlist loaded = Audio332470_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    // Keep the previously selected repeat and shuffle mode for this playlist
                    playlist = loaded;
                    // Modes read from preferences beforehand override the ones stored in the
                    // loaded file.
                    playlist.repeatMode = rpt;
                    playlist.playbackMode = mode;
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateModeIcons();
                    // Saves right away so the file records the reapplied modes.
                    savePlaylist();

                    if( serviceNeedsPlaylistUpdate ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink resumes if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if( (audioService != null) && isPlaylistCurrent()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused )) {
                        startBlinking();
                    }
                }
            } else if( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // The playlist was not loaded, try expanding one
                expandPlaylist();
            } else if( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                boolean serviceNeedsPlaylistUpdate = true;
                if( (audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs( playlist ))) {
                    serviceNeedsPlaylistUpdate = false;
                }
                RepeatMode rpt = getRepeatMode();
                PlaybackMode mode = getShuffleMode();
                Playlist loaded = Audio332470_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = rpt;
                    playlist.playbackMode = mode;
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateModeIcons();

                    // No save follows here, since the expand request asked the manager to save
                    // after expanding.
                    if( serviceNeedsPlaylistUpdate ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // Clear the progress
                hideRefreshAction();
            } else if( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.broadcast.ERROR".equals( action )) {
                // The status extra names a PlaylistStatus constant; only an expansion error needs
                // the progress hidden.
                String statusName = intent.getStringExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS" );
                if( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch( status ) {
                        case ERROR_EXPANDING:
                        {
                            // Clear the progress
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MILLISECONDS_IN_A_DAY = 86400000L;

    /**
     * Asks the manager service to load PLAYLIST_FILENAME if it is no older than maxAge ms; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAge ) {
        Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.LOAD",
                null, this, Audio332470_PlaylistManager.class );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        this.startService( intent );
    }

    /**
     * Gives the manager a playlist built with the current modes and this screen's path but no
     * track resources, then sends the resource ids for files, titles, descriptions and types so
     * the manager can fill it, save it and broadcast PLAYLIST_EXPANDED; progress is shown until
     * that or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio332470_PlaylistManager.class );
        Playlist.PlaylistBuilder listBuilder =
            new Playlist.PlaylistBuilder( this );
        listBuilder.path = PLAYLIST_DIRECTORY + "/playlist_" + PLAYLIST_ID;
        listBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        listBuilder.playbackMode = getShuffleMode();
        listBuilder.repeatMode = getRepeatMode();
        listBuilder.ownerClass = this.getClass().getName();
        // The playlist is handed over through a static setter before the intent is started, so the
        // manager already has it when it handles the intent.
        Audio332470_PlaylistManager.setCurrentPlaylist(listBuilder.build());
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332470_track_files );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332470_track_titles );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332470_track_descriptions );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332470_track_types );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the same static setter, then asks it to
     * write PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.Audio332470.PlaylistManager.action.SAVE",
                null, this, Audio332470_PlaylistManager.class );
        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio332470_PlaylistManager.setCurrentPlaylist( this.playlist );
        startService( intent );
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int WAITING_DIALOG_ID = 3;

    /**
     * Creates the adapter on first use or swaps the playlist into it, scrolls to the index saved
     * by savePlaylistState (0 by default), and, if a start is pending, plays track 0 when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if( recyclerView == null ) return;
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio332470 ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Scrolling to the position last visited
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if( preferences != null ) {
            int listIndex = preferences.getInt( LIST_INDEX_KEY, 0 );
            if( layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check whether to start playing
        if( this.refreshPending && (playlist != null) && (audioService != null))
        {
            boolean swapped = playlist.isSameAs( audioService.getPlaylist() );
            // Example: paused on this same playlist, the start is skipped so the paused track is
            // not restarted; paused on another playlist, track 0 of this one starts.
            if( audioService.isStopped() || ( audioService.isPaused() && !swapped ))
            {
                playTrack( 0 );
            }
            // Reset flag
            this.refreshPending = false;
        }
    }

    /**
     * Play and pause go to the service; prev and next go to the service when it holds this
     * playlist and otherwise only move the local selection; the indicators change shuffle and
     * repeat modes.
     */
    @Override
    public void onClick( View view) {
        if (view != null)
        {
            switch( view.getId() )
            {
                case R.id.play:
                {
                    // Check for the audio service
                    if( this.audioService != null)
                    {
                        // The playlist is pushed on each play press with startIndex reset, so the
                        // service plays this screen's list from the index sent below.
                        audioService.setPlaylist( this.playlist );
                        audioService.startIndex = 0;
                        // Start the playback service
                        Intent intent = new Intent( this.audioService.getPlayAction(), null,
                                            this, audioService.getClass() );
                        // With no playlist, index 0 is sent.
                        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX",
                            ( playlist != null ? playlist.getCurrentIndex() : 0 ));
                        intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0 );
                        startService( intent );

                        getEventName();
                        getActivityTitleForAnalytics();

                    }
                    break;
                }

                case R.id.pause:
                {
                    // Check for the audio service
                    if( this.audioService != null )
                    {
                        Intent intent = new Intent( this.audioService.getPauseAction(), null,
                                            this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }

                case R.id.stop:
                {
                    // Check for the audio service
                    if( this.audioService != null )
                    {
                        Intent intent = new Intent( this.audioService.getStopAction(), null,
                                            this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }

                case R.id.prev:
                {
                    if( isPlaylistCurrent())
                    {
                        // If playlist is current, then the command is forwarded to the service.
                        Intent intent = new Intent( this.audioService.getPreviousAction(), null,
                                            this, audioService.getClass() );
                        startService( intent );
                    }
                    else if( playlist != null )
                    {
                        // Not current: only the local current index moves, and the rows are
                        // redrawn to show it.
                        playlist.previous();
                        // Update the display so that the new current track is shown
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if( isPlaylistCurrent())
                    {
                        // If playlist is current, then the next track command is forwarded to the service.
                        Intent intent = new Intent( this.audioService.getNextAction(), null,
                                            this, audioService.getClass() );
                        startService( intent );
                    }
                    else if( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        // Update the display so that the new current track is shown
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    PlaybackMode mode = this.getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the press turns shuffle off.
                    if( mode == PlaybackMode.SEQUENTIAL )
                    {
                        setShuffleMode( PlaybackMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ));
                    }
                    else
                    {
                        setShuffleMode( PlaybackMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    RepeatMode mode = this.getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with
                    // its own toast.
                    switch( mode )
                    {
                        case OFF:
                        {
                            setRepeatMode( RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode( RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode( RepeatMode.OFF,
                                getString( R.string.repeat_is_off ));
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Selects position locally, then, if the adapter has an item there and the service is
     * connected, pushes the playlist with auto-advance off and sends a play intent for that index.
     * If the service is not bound yet, the same intent is used to bind, and onServiceConnected
     * updates the seek bar.
     */
    protected void playTrack( int position )
    {
        // First sync the track and player state.
        if( this.playlist != null ) {
            // Set the selected item (it may already be selected)
            this.playlist.setCurrentIndex( position );
        }

        AudioItem target = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                this.recyclerView.getAdapter();
        if( adapter != null ) {
            target = adapter.getItem( position );
        }
        if( (target != null) && (this.audioService != null) )
        {
            // Update the service with the latest from this list
            this.audioService.setPlaylist( playlist );
            this.audioService.startIndex = 0;

            // Clear the autoAdvance flag since this is explicitly called to start playing
            this.audioService.setAutoPlay(false);

            // Start the playback service
            Intent intent = new Intent( audioService.getPlayAction(), null,
                    this, audioService.getClass() );
            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", position );
            startService( intent );
            // Dropping the cached view lets updateSeekBar write the new track title.
            this.trackTitleView = null;
            if( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * A negative position is ignored; otherwise the row's track plays through playTrack.
     */
    @Override
    public void onItemClick( int position)
    {
        if( position < 0) return;
        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores its action as group id and the row position as item id, which
     * onContextItemSelected reads back. The ringtone entry needs a phone service, and nothing is
     * added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ((this.playlist != null) && playlist.isValidIndex( position ))
        {
            AudioItem item = playlist.getItem( position);
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // check whether to show all items
            if( ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add( RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
            }
            if( notificationMenuEnabled )
            {
                menu.add( NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
            }
            if( alarmMenuEnabled )
            {
                menu.add( ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            }
            if( shareMenuEnabled )
            {
                menu.add( SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone service for ringtones; each failure shows a toast, and success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setAsSound( int position, int ringtoneType )
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if( mounted )
        {
            if( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( position )
                    ? playlist.getItem( position ) : null;
                if( item != null )
                {
                    if (item.source.isLiveStream()) {
                        Toast.makeText( this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName( ringtoneType )),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Device has no phone service
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Item was found
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( ringtoneType )),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int soundType )
    {
        int typeId;

        // Get string resource
        switch( soundType ) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }

        return getString(typeId);
    }

    // Receiver for SetRingtoneService to get notifications if
    // the ringtone was successfully set or not.
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A receiver used by this activity to relay transient
     * SetRingtoneService notifications such as setting the ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( !"com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals( action )) {
                "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Context-menu group ids; the item id carries the list position.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE_AUDIO = 11;
    private static final int DOWNLOAD_AUDIO = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_LOCAL = 15;
    private static final int PLAY_PAUSE = 16;
    private static final int PLAY_STOP = 17;
    private static final int PIN_TRACK = 18;
    private static final int DELETE_FILE = 19;

    /**
     * An item id of -1 carries no position, so the superclass handles it. Sound entries check
     * write-settings access first and then go through the storage permission step.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();
        if( position == -1) return( super.onContextItemSelected( item ));
        int menuId = item.getGroupId();

        switch( menuId )
        {
            case RINGTONE:
                if( ringtoneMenuEnabled ) {
                    if( this.canWriteSettings()) {
                        this.handleRingtoneRequest( REQUEST_RINGTONE_PERMISSION, position );
                    } else{
                        this.requestWriteSettingsPermission( REQUEST_RINGTONE_PERMISSION, position );
                    }
                    return( true );
                }
                break;

            case NOTIFICATION:
                if( notificationMenuEnabled ) {
                    if( this.canWriteSettings()) {
                        this.handleRingtoneRequest( REQUEST_NOTIFICATION_PERMISSION, position );
                    } else {
                        this.requestWriteSettingsPermission( REQUEST_NOTIFICATION_PERMISSION, position );
                    }
                    return( true );
                }
                break;

            case ALARM:
                if( alarmMenuEnabled ) {
                    if( this.canWriteSettings()) {
                        this.handleRingtoneRequest( REQUEST_ALARM_PERMISSION, position );
                    } else{
                        this.requestWriteSettingsPermission( REQUEST_ALARM_PERMISSION, position );
                    }
                    return( true );
                }
                break;

            // Sharing uses the long-pressed row, not the track the service is playing.
            case SHARE:
            {
                if( shareMenuEnabled ) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppName.getName(this, defaultNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return (true);
                    }
                }
                break;
            }

            // Storing the item and showing the waiting dialog is all that happens here;
            // onPrepareDialog starts the fetch.
            case TRACK_INFO:
            {
                if( playlist != null ) {
                    AudioItem playItem = playlist.getItem( position );
                    if( playItem != null ) {
                        playItem.source.isLiveStream();
                        // Show working dialog
                        this.pendingItem = playItem;
                        showDialog( WAITING_DIALOG_ID );
                    }
                }
                break;
            }

            // Downloads with auto-play on, directly if the cache service is bound and otherwise by
            // intent; live streams and items that are not cacheable are skipped.
            case CACHE_AUDIO:
            {
                if( playlist != null ) {
                    AudioItem cacheItem = playlist.getItem( position );
                    if( (cacheItem != null) && cacheItem.isCacheable()
                        && !cacheItem.source.isLiveStream()) {
                        if( audioCacheService != null ) {
                            // Queue download and play it when ready
                            audioCacheService.download( cacheItem.url, false, true );
                        } else {
                            // Send the message
                            Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", cacheItem.url );
                            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true );
                            startService( intent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same as caching but without auto-play.
            case DOWNLOAD_AUDIO:
            {
                if( playlist != null ) {
                    AudioItem cacheItem = playlist.getItem( position );
                    if( (cacheItem != null) && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                        if( audioCacheService != null ) {
                            // Queue download and do not auto-play.
                            audioCacheService.download( cacheItem.url, false, false );
                        } else {
                            Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", cacheItem.url );
                            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD:
            {
                if( (playlist != null) && (audioCacheService != null) ) {
                    AudioItem cacheItem = playlist.getItem( position );
                    if( cacheItem != null ) {
                        audioCacheService.cancelDownload( cacheItem.url );
                    }
                }
                break;
            }

            case PLAY_TRACK:
            case PLAY_LOCAL:
            {
                this.playTrack( position );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Only the row that is current in the playlist the service holds can be paused or
            // stopped from its menu.
            case PLAY_PAUSE:
            {
                if( (audioService != null) && (playlist != null)
                    && isPlaylistCurrent() && playlist.isCurrentIndex( position )) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null,
                        this, audioService.getClass() );

                    // Start the playback service (pause)
                    startService( intent );
                }
                break;
            }

            case PLAY_STOP:
            {
                if( (audioService != null) && (playlist != null)
                    && isPlaylistCurrent() && playlist.isCurrentIndex( position )) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getStopAction(), null,
                        this, audioService.getClass() );

                    // Start the playback service (stop)
                    startService( intent );
                }
                break;
            }

            // For the playing row the service is rewound to 0 and the cache position reset; for
            // another row only the cache position is reset, which needs the cache service. Rows
            // are redrawn only if something changed.
            case PIN_TRACK:
            {
                if( (audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if( isPlaylistCurrent() && playlist.isCurrentIndex( position ) ) {
                        // The audio service is using this item so rewind it first
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );
                        this.audioService.seekTo( 0 );
                        if( audioCacheService != null ) {
                            audioCacheService.setItemIndex( playlist.getUrlAt( position ), 0 );
                        }
                        updated = true;
                    } else if( audioCacheService != null ) {
                        audioCacheService.setItemIndex( playlist.getUrlAt( position ), 0 );
                        updated = true;
                    }

                    // Update the view using the adapter directly
                    if( updated ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes directly when the cache service is bound, otherwise by intent.
            case DELETE_FILE:
            {
                if( playlist != null ) {
                    AudioItem cacheItem = playlist.getItem( position );
                    if( cacheItem != null ) {
                        if( audioCacheService != null ) {
                            // Delete file right now
                            audioCacheService.deleteFile( cacheItem.url );
                        } else {
                            // Send the message
                            Intent intent = new Intent( "com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", cacheItem.url );
                            startService( intent );
                        }
                    }
                }
                break;
            }

            default:
                return( super.onContextItemSelected( item ));
        }

        return( true );
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, appends the URL for
     * shareable items, and wraps it in the listening_to string. Example: title "Song", album "A",
     * no artist, year "2000" gives "Song (A, 2000)". Without a title the URL alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String np = "";
        if (item != null) {
            if (item.title != null && (item.title.length() > 0)) {
                String t = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else {
                        t += year;
                    }
                    t += ")";
                }
                if (item.isShareable()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.url;
                }
                np = t;
            } else {
                // Without a title, the URL stands in. With neither a title nor a URL, the
                // result is empty, so the caller shares the app's name instead.
                if (item.url != null && item.url.length() > 0) {
                    np = item.url;
                }
            }
        }
        // An empty result stays empty so callers can substitute their own fallback.
        return np.length() > 0 ? getString(R.string.listening_to, np) : "";
    }

    /**
     * The share item is pinned to the bar or removed, and the refresh item is kept only when a
     * refresh action is needed; a progress request made earlier is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if( shareActionEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // Refresh may have been pending
            if( startProgressWhenReady ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return( super.onCreateOptionsMenu( inflater, menu, false ));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before each
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                MenuItem modeItem = subMenu.findItem( getShuffleMode() == PlaybackMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if( modeItem != null )
                {
                    modeItem.setChecked( true );
                }
            }
        }
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if( subMenu != null )
            {
                int id = R.id.repeat_mode_off;
                switch( getRepeatMode() )
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem( id );
                if( modeItem != null )
                {
                    modeItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean wasHandled = false;

        switch( item.getItemId() )
        {
            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                wasHandled = true;
                break;
            }

            // Saves the scroll state first so refreshList returns to it after expansion.
            case R.id.refresh:
            {
                savePlaylistState();

                expandPlaylist();

                // Log selected item
                getEventName();
                getActivityTitleForAnalytics();

                wasHandled = true;
                break;
            }

            // Share text comes from the service's now-playing text plus the current URL when
            // shareable, else from the playlist's current item, else from the app name.
            case R.id.share:
            {
                String text = "";
                if( audioService != null && audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if( (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals( getString(R.string.no_track ))) {
                        // Not an empty string or "no track" indicator
                        text = getString( R.string.listening_to, nowPlaying );
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if( (current != null) && current.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppName.getName(this, defaultNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity( intent );
                wasHandled = true;
                break;
            }

            case R.id.stop:
            {
                // Check for the audio service
                if( this.audioService != null) {
                    Intent intent = new Intent( this.audioService.getStopAction(), null,
                        this, audioService.getClass() );
                    startService( intent );
                }
                wasHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode( PlaybackMode.SEQUENTIAL, null );
                break;
            }

            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode( PlaybackMode.SHUFFLE, null );
                break;
            }

            case R.id.repeat_mode_off:
            {
                if( playlist != null ) {
                    this.setRepeatMode( RepeatMode.OFF, null );
                    wasHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if( playlist != null ) {
                    this.setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    wasHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if( playlist != null ) {
                    this.setRepeatMode( RepeatMode.ONE_TRACK, null );
                    wasHandled = true;
                }
                break;
            }
        }

        return( wasHandled ? true : super.onOptionsItemSelected( item ));
    }

    /**
     * Sets the mode on the local and service playlists, shuffles the local list and redraws it
     * when turning shuffle on, stores the mode in the named preferences and shows message if it
     * has text.
     */
    private void setShuffleMode( PlaybackMode mode, String message )
    {
        // Update the shuffle mode
        if( this.playlist != null ) {
            this.playlist.playbackMode = mode;
            if( mode == PlaybackMode.SHUFFLE ) {
                this.playlist.shuffle();
                // Redraw the rows in the new order
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist apl;
        if( this.audioService != null ) {
            apl = this.audioService.getPlaylist();
        } else {
            apl = null;
        }
        if( apl != null ) {
            apl.playbackMode = mode;
            if( mode == PlaybackMode.SHUFFLE ) {
                // The service's list is reshuffled only when hasSameOrder does not report it as a copy
                // of the local list.
                boolean serviceMatches = (playlist != null) && apl.hasSameOrder( playlist );
                if( !serviceMatches ) {
                    apl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Set preferences
        SharedPreferences preferences = getPreferences();
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if( (message != null) && (message.length() > 0) ) {
            showToast( message );
        }
    }

    /**
     * SHUFFLE only retints with the accent and keeps the current drawable; other modes set the
     * plain shuffle drawable with the inactive colour.
     */
    private void updateShuffleIcon(PlaybackMode mode) {
        ImageButton ib = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( ib != null )
        {
            switch( mode ) {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    ib.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    ib.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    ib.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, refreshes the icon, stores the mode in
     * the named preferences and shows message if it has text.
     */
    private void setRepeatMode( RepeatMode mode, String message )
    {
        // Update the service
        if( this.audioService != null) {
            this.audioService.setRepeatMode( mode );
        }

        // Update the active playlist
        if( this.playlist != null ) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Set preferences
        SharedPreferences preferences = getPreferences();
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Check for an update message to send to the user
        if( (message != null) && (message.length() > 0) )
        {
            this.showToast( message );
        }
    }

    /**
     * Repeat-one has its own drawable with the accent; repeat-all uses the plain repeat drawable
     * with the accent; off and other modes use the inactive colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById( R.id.indicator_repeat );
        if( iv != null )
        {
            switch( mode ) {
                case OFF:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    iv.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    iv.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary ));
                    iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    iv.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast; null or empty messages are ignored.
     */
    private void showToast( String message )
    {
        if( (message != null) && (message.length() > 0) )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Opens the PREFS_NAME file, separate from the activity's own preferences used by
     * savePlaylistState.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    }

    /**
     * A missing preference yields the SEQUENTIAL default name, so mode is null only when no
     * preferences object is returned; then the playlist, then the service, then SEQUENTIAL decide.
     */
    private PlaybackMode getShuffleMode()
    {
        PlaybackMode mode = null;

        SharedPreferences preferences = this.getPreferences();
        if( preferences != null )
        {
            mode = PlaybackMode.valueOf(
                    preferences.getString( PLAYLIST_MODE_KEY, PlaybackMode.SEQUENTIAL.name()));
        }
        if( mode == null )
        {
            // Playlist mode is not set in preferences so check the active playlist
            if( playlist != null )
            {
                return playlist.playbackMode;
            }
            if( this.audioService != null )
            {
                return this.audioService.getPlaybackMode();
            }
            mode = PlaybackMode.SEQUENTIAL;
        }

        return( mode );
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences preferences = this.getPreferences();
        if( preferences != null )
        {
            mode = RepeatMode.valueOf(
                    preferences.getString( REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if( mode == null )
        {
            // Repeat mode is not set in preferences so check the active playlist
            if( playlist != null )
            {
                return playlist.repeatMode;
            }
            if( this.audioService != null )
            {
                return this.audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }

        return( mode );
    }
    
    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than none does.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMgr =
          (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A colour of -1 leaves the bar background unchanged; the theme value is then passed on to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int theme) {
        if ( rgb != -1 ) {
            toolbarColor = rgb;
            LinearLayout ll = (LinearLayout) findViewById( R.id.music_controls );
            if( ll != null )
            {
                ll.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColor( theme );
    }

    /**
     * The ad is requested again into the same container once a delayed load is allowed.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * statusText is updated even when the view is not found, so the value saved with the instance
     * state stays current.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if( this.trackTitleView == null ) {
            this.trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if( this.trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * The label is looked up on first use and cached; a missing label makes the call do nothing.
     */
    private void setCurrentTimeText( String text )
    {
        // Set time portion of label
        if( this.currentTimeView == null ) {
            this.currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( this.currentTimeView != null ) {
            this.currentTimeView.setText( text );
        }
    }

    /**
     * Same lazy lookup as the current time label, for the total duration.
     */
    private void setTotalTimeText( String text )
    {
        if( this.totalTimeView == null ) {
            this.totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( this.totalTimeView != null ) {
            this.totalTimeView.setText( text );
        }
    }

    // Brings the cache states of the playlist items in line with the player and storage
    final class CacheSyncTask extends AsyncTask
    {
        Audio332470 activity;

        /**
         * Walks the playlist in the background and brings each cache entry in line with storage
         * and the player: completed flags are cleared for missing files, queued items start
         * downloading if allowed, stale playing or streaming states become STOPPED, and the
         * current item gets PLAYING, STREAMING or PAUSED. onPostExecute redraws the list if
         * anything changed.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if( (list != null) && (activity.audioCacheService != null) )
            {
                // Storage and auto-download settings are read once per run.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if( activity.audioService != null )
                {
                    // When another playlist is playing, an empty item stands in as current, so no
                    // row of this list matches it.
                    boolean current = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled each step, so cancel(true) from onStop ends it
                    // early.
                    for( int i = 0; (i < count) && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs( currentItem );
                            if( activity.audioCacheService.contains( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                // A completed entry is demoted when caching is off or the file is
                                // gone; e.g. a deleted file flips completed to false and marks the
                                // list changed.
                                if( cacheItem.completed && !(storageAvailable && activity.isCachedFilePresent( url )) )
                                {
                                    activity.audioCacheService.setCompleted( url, false );
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if( downloadAllowed && (status == CacheItem.CacheState.QUEUED) )
                                {
                                    if( item.isCacheable() && !item.source.isLiveStream() )
                                    {
                                        activity.audioCacheService.download( item.url, false, false );
                                    }
                                }
                                else if( ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!current || !isCurrentItem) )
                                {
                                    // Rows still marked playing or streaming that are not the
                                    // current track are reset to STOPPED.
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            if( current && isCurrentItem )
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused: the current row's state is left
                                    // as it is.
                                    if( !activity.audioService.isPaused() )
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus( url, newStatus );
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only completed flags can be corrected.
                    int count = activity.playlist.size();
                    changed = false;
                    for( int i = 0; (i < count) && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String url = item.url;
                            if( activity.audioCacheService.contains( url )
                                    && activity.audioCacheService.getItem( url ).completed
                                    && !(storageAvailable && activity.isCachedFilePresent( url )) )
                            {
                                activity.audioCacheService.setCompleted( url, false );
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The change flag is passed on to onPostExecute.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean) result;
            // Redraws only for a run that was not cancelled and changed something.
            if( !isCancelled() && changed && (activity.recyclerView != null) )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
