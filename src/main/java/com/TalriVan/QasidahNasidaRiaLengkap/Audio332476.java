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

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the bottom control buttons itself, and receives row clicks and row context
 * menus from PlaylistAdapter, which refreshList builds with this activity passed as both
 * listeners.
 */
public class Audio332476 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen; PlaylistManagerReceiver replaces it with the manager's result, and
     * onServiceConnected replaces it with the service's own instance when the two match, so the
     * list, the adapter and the service can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Layout of the track info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog to fill its text and by onSaveInstanceState to read its scroll position;
     * null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Refresh item of the options menu, kept only while needRefresh holds; while it is null,
     * showRefreshAction defers the progress state through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog between showTrackInfo, which writes
     * them, and onPrepareDialog, which reads them; all six are saved and restored with the
     * instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Sets up controls and list, restores the dialog, title and refresh state from the bundle,
     * then either builds the playlist from resources or asks the playlist manager to load it; when
     * the manager is already busy nothing is started and its broadcast delivers the playlist
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio332476_activity_title);

        // initialize views
        final ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout arrives through a stub; if inflation yields no view the stub is
        // hidden so the empty area takes no space.
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in its own layout instead of taking
            // one from the stub.
            mediaControlsStub.setInflatedId(ViewStub.NO_ID);
            final View inflatedView = mediaControlsStub.inflate();
            if (inflatedView == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields shared with updatePlayPauseButtons,
        // which looks them up the same lazy way; each button lookup here tolerates a missing view.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is used without a null check here and in many handlers, so the audio_main
        // layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks that the application name resource has not been looked up yet; the share
        // actions pass the result to AppName.getName when they need a fallback message.
        if (defaultNameResId == -1) {
            defaultNameResId = AppName.getDefaultNameResId(this);
        }

        boolean showingDialog = false;
        // The keys read here must match those written in onSaveInstanceState; a missing boolean
        // reads as false and a missing string as null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restores the URL that isNewHtml compares against, so a stream URL equal to it skips
            // the network lookup.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running when the activity went away is remembered by its
            // item; showingDialog then only serves to choose the playlist age limit below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplies the last title text so the bar does not go blank after recreation before
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressWhenReady makes onCreateOptionsMenu show the refresh progress once the
            // menu exists; needRefresh and playlistExpandable keep the refresh item and the
            // playlist route from the previous instance.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on each creation; refreshList and onServiceConnected only start the first track
        // while it is true.
        refreshPending = false;

        // If the manager is still loading or expanding, no second load is started and the running
        // one delivers its playlist through PlaylistManagerReceiver.
        final boolean managerRunning = Audio332476_PlaylistManager.isLoadingOrExpanding(this);

        // locate the audio resources and create the playlist
        if (!managerRunning) {
            // Expandable playlists go through the manager service; others are built here at once
            // from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332476_track_types, R.array.Audio332476_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu.
                needRefresh = true;
                // The limit is 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, sent to the
                // manager with the load request; when the info dialog or a pending lookup was
                // restored, 0 is sent instead.
                final long fileAgeLimit = (showingTrackInfo || showingDialog) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(fileAgeLimit);
            }
            else {
                // Built with the same path and owner class that expandPlaylist sets on its
                // builder.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio332476/playlist_811373_633959_332476";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio332476_track_files, R.array.Audio332476_track_titles, R.array.Audio332476_track_descriptions, R.array.Audio332476_track_types);
                // Modes come from the saved preferences so a new playlist starts in the shuffle
                // and repeat state the controls show.
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playbackMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter and scrolls to the saved list position.
                refreshList();
            }
        }
        else {
            // On a fresh start there is no bundle to restore the flags from, so they are
            // recomputed; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio332476_track_types, R.array.Audio332476_track_files);
            }
            // An expansion in progress shows the refresh progress now, or on menu creation if the
            // menu is not built yet.
            if (Audio332476_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // set the volume control stream so the hardware keys work properly
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the theme's text colors are used until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels a running info lookup with interruption allowed, and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A delayed ad load goes into the same content ad layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Last toolbar background color from the swatch; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * A windowBackground of -1 means no color, so the bottom control bar keeps its background; the
     * font color is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int windowBackground, final int fontColor) {
        if (windowBackground != -1) {
            toolbarColor = windowBackground;
            final LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fontColor);
    }

    /**
     * Recolors the bottom controls: buttons and the time and title texts get activeColor, the
     * shuffle and repeat indicators get inactiveColor; updateShuffleIndicator and
     * updateRepeatIndicator later retint those two by mode.
     */
    private void applyToolbarTheme(final int fontColor) {
        // With -1 the active color comes from the primary text color of the toolbar_theme
        // attribute; if that attribute is missing, activeColor keeps its earlier value, initially
        // the field default.
        if (fontColor == -1) {
            final int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                // choose the light or dark swatch
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, attrId));
            }
        }
        else {
            activeColor = fontColor;
        }

        // inactiveColor falls back to activeColor and only differs when the theme supplies a
        // secondary text color derived from the active one.
        inactiveColor = activeColor;
        final int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, attrId), activeColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nowPlayingShuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (nowPlayingShuffleIndicator != null) {
            nowPlayingShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nowPlayingRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (nowPlayingRepeatIndicator != null) {
            nowPlayingRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The track whose info is being fetched; set before showDialog(PROGRESS_DIALOG) because
     * onPrepareDialog reads it to start the lookup, and cleared once a result, failure or cancel
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, a StreamStatusTask, AssetInfoTask or FileInfoTask; kept so a cancel of
     * the progress dialog and onDestroy can stop it.
     */
    InfoLoadTask infoTask;
    /**
     * URL compared by isNewHtml and saved with the instance state; volatile so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The clear step of the info helpers: no task is running and no item is pending.
     */
    void clearInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The prepare step of the info helpers: the info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
     * views from the trackInfo fields through onPrepareDialog.
     */
    void updateTrackInfo() {
    }

    /**
     * Callback target of the info lookups; it clears the task state at once and moves all dialog
     * work onto the handler, which was created with the activity and so runs its posts on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // clear the info task
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress indicator
                    removeDialog(PROGRESS_DIALOG);

                    // metadataStatusText stays empty without stream status, which makes
                    // onPrepareDialog hide the stream section.
                    String metadataStatusText = "";
                    final String nl = System.getProperty("line.separator");
                    // A null status or the empty status from a failed lookup gives a dialog with
                    // just the item title and description.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        final int bitrate = info.bitrate;
                        final int currentListeners = info.currentListeners;
                        final int peakListeners = info.peakListeners;
                        final int maxListeners = info.maxListeners;
                        final int uniqueListeners = info.uniqueListeners;
                        // The stream counts as online when its online flag is non-zero.
                        final boolean isPublic = (info.online != 0);

                        // The song title goes under the item title after a blank line: item "Radio
                        // One" with song "Intro" gives "Radio One", two line separators, then
                        // "Intro"; an empty song title leaves just "Radio One".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;

                        // Five lines joined by the system line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted by its string resource.
                        metadataStatusText = getString(isPublic ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, maxListeners) + nl +
                                getString(R.string.metadata_bitrate, bitrate);
                    }
                    trackInfoShoutcast = metadataStatusText;

                    // These lookups never supply artist, album or year, so they are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new track opens at the top; showingTrackInfo must be set before
                    // showDialog because onPrepareDialog only fills the views while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(final String fromUri) {
        return (fromUri != null && !fromUri.equals(lastBadHtml));
    }

    /**
     * The same listener handles both buttons, so callers tell them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Managed dialogs: each id is created once here and reused until removeDialog drops it, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case PROGRESS_DIALOG: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next request creates it afresh; with no task running the cancel only dismisses
                // it.
                dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            case TRACK_INFO_DIALOG: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the saved state no longer marks
                // the dialog as shown and onPrepareDialog stops filling it.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            default: {
                break;
            }
        }
        // Ids other than the two handled ones go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it copies the trackInfo fields into the views; for the progress dialog
     * it starts the lookup for pendingItem, so every showDialog(PROGRESS_DIALOG) begins a new
     * lookup.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Skipped when showingTrackInfo is false, leaving the views as they were.
                if (showingTrackInfo && trackInfoView != null) {

                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections all follow one
                    // rule: heading, divider and text are visible only for a non-empty string and
                    // gone otherwise, so missing parts leave no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setText(trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll is only reapplied when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view has been laid out, so
                                // it applies to the filled content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the lookup that fits pendingItem; with no pending item the progress dialog is
            // removed through the handler.
            case PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams go through the HTML lookup. Everything else is read from an
                    // asset or fetched with FileInfoTask.
                    if (item.source.isLiveStream()) {
                        // A stream whose URL equals lastBadHtml skips the network lookup and shows
                        // the info dialog with empty status at once.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            final InfoLoadCallbacks callbacks = new InfoLoadCallbacks() {
                                @Override
                                public void onResult(final StreamStatus shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }

                                @Override
                                public void onAssetResult(final TrackInfo assetInfo) {
                                }

                                @Override
                                public void onHtmlNotFound() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            };
                            // Both outcomes of the status task end in showTrackInfo, with the
                            // status found or with the empty status.
                            infoTask = new StreamStatusTask(callbacks);
                            ((StreamStatusTask)infoTask).execute(item.url);
                        }
                        else {
                            // already a known bad HTML
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        // For stored tracks the asset metadata path is the one that shows the
                        // dialog; onResult still routes to showTrackInfo, and onHtmlNotFound does
                        // nothing.
                        pendingItem = item;
                        final InfoLoadCallbacks callbacks = new InfoLoadCallbacks() {
                            @Override
                            public void onResult(final StreamStatus shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            // Clears the task state before posting, then on the handler thread
                            // hands the metadata to an Audio332476_MetadataTrackCallback built for
                            // this item.
                            @Override
                            public void onAssetResult(final TrackInfo assetInfo) {
                                // clear the info task
                                infoTask = null;
                                pendingItem = null;
                                // send a message to the handler to display the info dialog
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dismiss the progress indicator
                                            new Audio332476_MetadataTrackCallback(Audio332476.this, item).onMetadata(assetInfo);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onHtmlNotFound() {
                            }
                        };
                        // Bundled assets are read through a file descriptor from the asset
                        // manager; other items go to FileInfoTask by URL.
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callbacks);
                            try {
                                String assetFileName = item.url;
                                // A non-empty playlist folder is prefixed: folder "audio" and url
                                // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the url
                                // as given.
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetFileName = playlist.folder + "/" + assetFileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                ((AssetInfoTask)infoTask).execute(afd);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the state is cleared and only
                                // the progress dialog is removed; no info dialog is shown.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // dismiss the progress indicator on the handler
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            infoTask = new FileInfoTask(callbacks);
                            ((FileInfoTask)infoTask).execute(item.url);
                        }
                    }
                }
                // dismiss the progress indicator on the handler
                else if (handler != null) {
                    // Removal is posted to the handler, so it runs after this prepare call has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Play, pause and stop go to the service as start intents built from the actions it reports;
     * previous and next go to the service when it plays this list, and otherwise only move the
     * local index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this list first so the index sent below refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;   // reset the "next" option when switching track manually
                    final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio332476.this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 without a playlist.
                    final int trackPos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playTrackIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", trackPos);
                    // Player type 0 goes with every play request here, matching the bind intent in
                    // onStart.
                    playTrackIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
                    startService(playTrackIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio332476.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio332476.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays another list or none, the local current index moves and
                // the rows are redrawn, without starting playback; with no list a toast reports
                // it.
                if (isPlayingOurPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio332476.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio332476.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off. Each change is saved
                // and announced in a toast.
                final Playlist.PlaybackMode mode = getPlaylistMode();
                if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new state.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry stores the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to the generic title.
                menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and a phone radio, as hasTelephony
            // reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as playlist position; an item id of -1 and
     * unknown groups go to the superclass, while each handled group ends in true even when nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Where system settings are not writable, the user is first sent to the
                    // write-settings screen and onActivityResult resumes the request from the
                    // pending fields; otherwise the storage permission step starts at once.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(REQUEST_RINGTONE, itemId);
                    }
                    else {
                        requestSettingsWithPermission(REQUEST_RINGTONE, itemId);
                    }

                    return true;
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(REQUEST_NOTIFICATION, itemId);
                    }
                    else {
                        requestSettingsWithPermission(REQUEST_NOTIFICATION, itemId);
                    }

                    return true;
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(REQUEST_ALARM, itemId);
                    }
                    else {
                        requestSettingsWithPermission(REQUEST_ALARM, itemId);
                    }

                    return true;
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    // The share text comes from describeTrack, or names the app when that is
                    // empty; no intent is started when the item or playlist is missing, and a
                    // toast says which.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String statusMessage = describeTrack(audioItem);
                            if (statusMessage.length() == 0) {
                                statusMessage = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_INFO: {
                // Stores the item and shows the progress dialog; onPrepareDialog picks the lookup
                // that fits the item.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }

            // For the track the service currently plays from this list, playback is moved to 0
            // without autoplay and the cache service's index for its URL set to 0; for other
            // tracks only that cache index is reset, and only when the cache service is bound.
            case 18: {
                int count = 0;
                if (audioService != null && playlist != null) {

                    // Selected means the service holds this list and the row is its current index.
                    final boolean trackIsSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (trackIsSelected) {
                        // restart the track without starting playback
                        audioService.startIndex = 0;   // reset the "next" option when switching track manually
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // reset the stored track position to zero
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUrlAt(itemId), 0);
                        }

                        count++;
                    }

                    // otherwise only reset the stored track position
                    else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getUrlAt(itemId), 0);

                        count++;
                    }

                    // refresh all list item views to account for the change
                    if (count > 0) {
                        // Rows are redrawn only when something was reset and the adapter exists.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Cancels the cache service's download of this track's URL; needs the cache service to
            // be bound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            // Downloads cacheable, non-live tracks, through the bound cache service if there is
            // one or by a DOWNLOAD intent to AudioCacheService otherwise; this group passes true
            // as the last download argument and as the AUTOPLAY extra.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                // The intent route works without a binding; the service receives
                                // the URL and the autoplay choice as extras.
                                final Intent downloadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Same download path as the group above, with false as the last argument and as the
            // AUTOPLAY extra.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                                return true;
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for this URL, directly or by a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                            return true;
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Both groups start the track at this position, as a row click does.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Only acts on the service's current track from this list: autoplay off, then a pause
            // intent.
            case 16: {
                if (audioService != null && playlist != null) {

                    final boolean trackIsSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (trackIsSelected) {
                        // reset the "next" option when switching track manually
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio332476.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            // Same check as above, followed by a stop intent.
            case 17: {
                if (audioService != null && playlist != null) {

                    final boolean trackIsSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (trackIsSelected) {
                        // reset the "next" option when switching track manually
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio332476.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Handled groups that broke out of the switch still report the item as consumed.
        return true;
    }

    /**
     * Removes the share and refresh items when they do not apply and, if a refresh was requested
     * before the menu existed, starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as an action with the share icon when sharing is enabled.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists and remembered for showRefreshAction
        // and hideRefreshAction.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the saved modes, so the menu agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                final MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Starts at repeat_mode_off so any mode other than ONE_TRACK and ALL_TRACKS checks
                // the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * processed false passes the item to the superclass and returns what it returns; items handled
     * here return true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {

            // Repeat choices only apply with a playlist loaded; without one the superclass gets
            // the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    processed = false;
                }
                break;
            }
            // Shuffle choices are applied and also passed on to the superclass.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                processed = false;
                break;
            }
            // Shares what the service is playing when it has a track, else the local current item,
            // else a line naming the app.
            case R.id.share: {
                String statusMessage = "";
                // Example: now-playing text "Song" from a shareable item with url "u" gives the
                // listening_to text for "Song", a space, then "u"; the now-playing text is skipped
                // when empty or equal to the no_track text.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (statusMessage.length() > 0) {
                            statusMessage += " ";
                        }
                        statusMessage += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in listening_to.
                    statusMessage = describeTrack(playlist.getCurrentItem());
                }

                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusMessage);
                startActivity(shareIntent);
                break;
            }
            // Saves the list position first because the expansion result goes through refreshList,
            // which scrolls back to the saved index.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio332476.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                processed = false;
            }
        }
        // Unhandled items return the superclass result.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;        // return true to consume the call
    }

    /**
     * Only the write-settings request is handled here: when settings became writable and a request
     * is pending it continues with the storage permission step, and when they did not it drops the
     * pending request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 carry the sound type of the pending request; a grant sets that sound
     * for pendingPosition, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPosition, RINGTONE_PHONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPosition, RINGTONE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPosition, RINGTONE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request ends here whatever the outcome, including unknown codes.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll, player state and current track on each pause so refreshList can
     * restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // remember the position in the list
        savePosition();

        // Reset on each pause, so the flag only reflects a retain that happened after the latest
        // pause.
        retainingInstance = false;
    }

    /**
     * Expandable lists are refreshed when the user returns: a finished expansion is expanded
     * again, and a saved list is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // Other manager states leave the current list as it is.
            final PlaylistStatus status = Audio332476_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long fileAgeLimit = 24 * 60 * 60 * 1000;
                loadPlaylist(fileAgeLimit);
            }
        }
    }

    /**
     * Set when the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Mirrors the keys onCreate restores; the info dialog's scroll is read from its view only
     * while the dialog is showing, otherwise the key is left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // A pending lookup is kept as a parcelable item so the recreated activity still knows
        // which track was being looked up.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    // Flag to indicate that the service is bound
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice and onStop unbinds even when the
     * connection has not arrived yet; serviceBound follows the actual connection.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context and options menus; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Binds the player service, registers the three receivers and refreshes the seek bar; each
     * receiver is registered only while its field is null, and onStop unregisters and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // update the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the AudioService
        if (!serviceBound && !serviceBindRequested) {
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBindRequested = true;
            final Intent startIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for intent broadcast
        if (audioServiceReceiver == null) {
            // set up an intent filter for all AudioService intent actions
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts from the player service.
            audioServiceIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");
            // The default category is added so broadcasts that carry it still match the filter.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the local receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // register the receiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register for intent broadcast
        if (setRingtoneReceiver == null) {

            // set up an intent filter for all SetRingtoneService intent actions
            final IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the local receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // register the receiver
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }

        // Register for intent broadcast
        if (playlistManagerReceiver == null) {

            // set up an intent filter for all Audio332476_PlaylistManager intent actions
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // The manager reports load, failed load, save, expansion and errors on these actions,
            // handled in PlaylistManagerReceiver.
            playlistManagerIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the local receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // register the receiver
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // update the track position
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds, stops the blink, unregisters all
     * receivers, drops cached views and clears the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is already saving or expanding.
        if (playlistExpandable && !Audio332476_PlaylistManager.isSavingOrExpanding(this)) {
            // save the playlist state before we go away
            savePlaylist();
        }

        // Cancelled with interruption allowed, so its loop stops at the next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound || serviceBindRequested) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onServiceConnected starts the blink again for a paused service.
        if (blinker != null && currentTimeView != null) {
            // The time text is made visible so it is not left hidden mid-blink.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next updateSeekBar look them up again and rewrite the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        // clear the refresh icon/progress indicator
        hideRefreshAction();
    }

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Defaults for the control tints until applyToolbarTheme sets them from the theme or swatch.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * Created with the activity, so posted runnables run on the activity's thread; showTrackInfo
     * and the info lookups post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's records for every track of the list with the files on disk
     * and the service's playback, off the UI thread, and reports whether any record changed so the
     * rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; every step reads the activity's playlist and services
         * through it.
         */
        Audio332476 activity;
        @Override
        protected Object doInBackground(final Object[] params) {
            // Becomes true when any record changes, and is returned as a Boolean for
            // onPostExecute.
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, completed records count as having no file and are marked
                // incomplete.
                final boolean cachingAllowed = CachePolicy.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track only counts when the service plays this same list;
                    // otherwise AudioItem.empty() is the item compared against.
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.url;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.completed) {
                                    // A completed record keeps its state only if caching is on,
                                    // the URL is non-empty and the file at the cache path exists.
                                    final boolean cacheFileExists = (cachingAllowed && (activity.audioCacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.audioCacheService.getPath(fromUri))).exists()));
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCompleted(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records start downloading, but
                                // only for cacheable, non-live tracks.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track from this list is set to STOPPED.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused; other states leave its record
                            // unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the completed-file check runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.url;
                                if (activity.audioCacheService.contains(fromUri)) {
                                    final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                    if (cacheItem.completed) {
                                        final boolean cacheFileExists = (cachingAllowed && (activity.audioCacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.audioCacheService.getPath(fromUri))).exists()));
                                        if (!cacheFileExists) {
                                            activity.audioCacheService.setCompleted(fromUri, false);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            // Always returns a Boolean, which onPostExecute casts back.
            return new Boolean(cacheChanged);
        }

        // can use UI thread here
        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws all rows after a run that changed records, unless it was cancelled meanwhile.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                final boolean cacheChanged = ((Boolean)result).booleanValue();

                // update the list of saved tracks
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound cache service, set in cacheConnection; while it is null the download and delete
     * actions fall back to intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * cacheBound is set on connection; a disconnect clears it together with pendingCacheTask.
     */
    private boolean cacheBound;
    private BackgroundTask pendingCacheTask;
    /**
     * On connection the cache service is taken from the binder's service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // bound to the AudioCacheService, cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // Queues the load of this screen's cache file as soon as the service is available.
            audioCacheService.queueLoad(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };


    /**
     * Cache file name passed to queueLoad.
     */
    static final String CACHE_FILE = "Audio332476_cache.dat";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the ringtone service's result and error actions registered in onStart; neither
     * branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies playlists finished by the manager: loads and expansions replace the local list while
     * keeping the saved modes, a failed load falls back to an expansion, and a failed expansion
     * clears the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service with the old
                // list; a service without a playlist also counts as playing ours.
                final boolean serviceIsPlayingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackMode playbackMode = getPlaylistMode();
                // The manager hands the result over through its static current playlist.
                final Playlist loadedPlaylist = Audio332476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override the ones in the loaded list, so the controls keep
                    // their state across loads.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    // Lets the service keep its current track and state in the new list when it
                    // played a matching one.
                    syncServicePlaylist(playlist);

                    // update the list and player buttons
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist state so the repeat and shuffle states match the UI
                    savePlaylist();

                    // Sets the list again and resets startIndex when the service had been on the
                    // old list.
                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused track of this list makes the time text blink again.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The expansion also asks the manager to save afterwards, so a later load can find
                // the file.
                expandPlaylist();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except that no save is sent here, since expandPlaylist
                // already asks the manager to save after expanding.
                final boolean serviceIsPlayingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackMode playbackMode = getPlaylistMode();
                final Playlist expandedPlaylist = Audio332476_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);

                    // update the list and player buttons
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // clear the refresh icon
                hideRefreshAction();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws on a name PlaylistStatus does
                // not define.
                final String statusStr = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only a failed expansion has a visible effect: the refresh progress
                        // stops.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track and state when it already plays a matching playlist.
     */
    private void syncServicePlaylist(final Playlist overwriteWith) {
        // With no service or list nothing happens; a service without a playlist is given the new
        // list as is.
        if (audioService != null && overwriteWith != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearComparisonCache();
                // Callers pass the playlist field itself after assigning it, so this compares the
                // service list with the new one; equal lists skip index matching and only copy the
                // playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated list is left untouched.
                    if (!servicePlaylist.isSameAs(overwriteWith)) {
                        // we're playing a different playlist and we don't want to overwrite it
                        return;
                    }
                    // Start from the service list's own current index. It is only trusted when the
                    // new list's item at that index is the item the service is actually playing.
                    int overwriteWithTrackIndex = servicePlaylist.getCurrentIndex();
                    // the current item doesn't match the overwriteWith item, so find the best match
                    if (overwriteWithTrackIndex == -1 || !AudioItem.isSameTrack(overwriteWith.getItem(overwriteWithTrackIndex), audioService.getCurrentItem())) {
                        // Example: the service plays "b.mp3" as index 2 of its list but the new
                        // list has "a.mp3" at 2 and "b.mp3" at 5; the item search, or failing that
                        // the URL search, yields 5.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            overwriteWithTrackIndex = overwriteWith.indexOf(currentItem);
                            if (overwriteWithTrackIndex == -1) {
                                // Falls back to matching by URL when the item search finds
                                // nothing.
                                overwriteWithTrackIndex = overwriteWith.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            overwriteWithTrackIndex = -1;
                        }
                    }
                    // go to the requested track index if it's valid
                    if (overwriteWith.isValidIndex(overwriteWithTrackIndex)) {
                        // An index of -1 or out of range leaves the new list's own current index.
                        overwriteWith.setCurrentIndex(overwriteWithTrackIndex);
                    }
                }
                // keep the service's playing state
                overwriteWith.playerState = audioService.getPlaybackState();
            }
            // Hands over the new list and resets startIndex whether or not an index was matched.
            audioService.setPlaylist(overwriteWith);
            audioService.startIndex = 0;
        }
    }

    /**
     * Guards the automatic start of track 0 in refreshList and onServiceConnected; both clear it
     * after use.
     */
    private boolean refreshPending;
    /**
     * True while the info dialog is meant to be visible; saved with the instance state and gates
     * the filling in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int defaultNameResId = -1;

    /**
     * The service counts as playing this list when its playlist isSameAs this one; with no service
     * or no list it is false.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The sound request in progress across dialogs, permission prompts and the settings screen; -1
     * in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Checks external storage, a valid item, that it is not a live stream and, for ringtones, a
     * phone radio, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows a toast instead.
     */
    private void setSoundAsType(final int position, final int type) {
        final String extStorageState = Environment.getExternalStorageState();
        // Storage must be mounted; otherwise the toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    final boolean isLiveStream = item.source.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(Audio332476.this, Audio332476.this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        if (!hasTelephony() && type == RINGTONE_PHONE) {
                            Toast.makeText(Audio332476.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // start the service that sets the sound
                            final Intent setRingtoneIntent = new Intent(Audio332476.this, SetRingtoneService.class);
                            // SetRingtoneReceiver listens for this service's result and error
                            // actions.
                            setRingtoneIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio332476.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio332476.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio332476.this, Audio332476.this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the need, then on OK opens the system screen that grants this package
     * write-settings access; the answer returns in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    // Yes button
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens for
                        // it.
                        writeSettingsIntent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        // Any other button drops the pending request, as does cancelling the
                        // dialog.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Once storage permission is granted the request code picks the sound type, and the pending
     * fields are cleared.
     */
    private void requestSoundWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Flow when the permission is missing: the request is stored in pendingRequestCode and
        // pendingPosition, and the method returns. onRequestPermissionsResult completes the
        // request and clears both fields.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // the permission is not granted, so request it and exit
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain to the user why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            // Yes button
                            case DialogInterface.BUTTON_POSITIVE: {
                                // request the permission
                                ActivityCompat.requestPermissions(Audio332476.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // request the permission
                ActivityCompat.requestPermissions(Audio332476.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        // REQUEST_RINGTONE maps to the phone ringtone, REQUEST_NOTIFICATION to the notification
        // sound and REQUEST_ALARM to the alarm sound; other codes set nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                setSoundAsType(position, RINGTONE_PHONE);
                break;
            }
            case REQUEST_NOTIFICATION: {
                setSoundAsType(position, RINGTONE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM: {
                setSoundAsType(position, RINGTONE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Label for a RingtoneManager sound type, used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch (type) {
            case RINGTONE_PHONE: {
                resId = R.string.ringtone;
                break;
            }
            case RINGTONE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;
            case RINGTONE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Sets the total length of the current track.
     *
     * @param totalTimeStr A String representing the total length of the current track.
     */
    private void setTotalTime(final String totalTimeStr) {
        // The view is looked up once and cached; a missing view makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * Plays the track at the specified position in the playlist.
     *
     * @param position The position of the track in the playlist.
     */
    private void playTrackAt(final int position) {
        // Moves the local current index first so the list and the service agree on the track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter at this position; a position it has no item for stops
        // here.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            // update the service playlist to match the local playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // reset the "next" option when switching track manually
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio332476.this, audioService.getClass());
                playTrackIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", position);
                startService(playTrackIntent);
                // Clearing the title view makes the next updateSeekBar rewrite the title from the
                // service.
                trackTitleView = null;

                // bind to the AudioService
                if (!serviceBound) {
                    // When the connection was lost the play intent also rebinds; otherwise the
                    // seek bar is refreshed for the new track.
                    serviceBindRequested = true;
                    bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the position in the current track.
     *
     * @param currentTimeStr A String representing the position in the current track.
     */
    private void setCurrentTime(final String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * Always "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last text written to the title, kept for saving and for comparing with the no_track text.
     */
    private String statusText;

    /**
     * Stores the text even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Hands the manager a fresh playlist built from the path and saved modes only, then asks it to
     * expand from the four resource arrays and save to PLAYLIST_FILE; the refresh progress runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent loadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio332476_PlaylistManager.class);

        // build the playlist
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio332476/playlist_811373_633959_332476";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playbackMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager reads its input from this static field, so it must be set before the intent
        // is sent.
        Audio332476_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332476_track_files);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332476_track_titles);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332476_track_descriptions);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332476_track_types);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded list to PLAYLIST_FILE so later loads can use it.
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Saves the local playlist to PLAYLIST_FILE through the manager, which takes the list from its
     * static field set just before the intent.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.SAVE", null, this, Audio332476_PlaylistManager.class);
        saveIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio332476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILE with an age limit in milliseconds; the outcome
     * arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332476.PlaylistManager.action.LOAD", null, this, Audio332476_PlaylistManager.class);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332476));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by savePosition, 0 if none was saved.
            final int saveIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saveIndex);
            }
        }

        // start the first track if a refresh is pending
        if (refreshPending && playlist != null && audioService != null) {
            final boolean serviceIsPlayingPendingList = playlist.isSameAs(audioService.getPlaylist());
            // Track 0 starts only when the service is stopped, or paused on a different list; a
            // paused track of this list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingPendingList)) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the old one; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Reuse your Toast and keep setting the text
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the saved mode name, SEQUENTIAL by default; the fallback chain to the playlist, the
     * service and SEQUENTIAL only runs when no preferences object is returned, and valueOf throws
     * on a stored name PlaybackMode does not define.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode playbackMode = null;
        if (prefs != null) {
            final String playbackModeStr = prefs.getString(PLAYLIST_MODE, Playlist.PlaybackMode.SEQUENTIAL.name());
            playbackMode = Playlist.PlaybackMode.valueOf(playbackModeStr);
        }
        // if the playback mode was not found, try getting it from the playlist
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.playbackMode;
            }
            else if (audioService != null) {
                playbackMode = audioService.getPlaybackMode();
            }
            else {
                // use the default because none of the other sources worked
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Same scheme for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String repeatModeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        // if the repeat mode was not found, try getting it from the playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // use the default because none of the other sources worked
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current index in this activity's
     * private preferences; refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), as for an empty list, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 the system's write-settings grant is checked; before that this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
        // having telephony.
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to do so once the menu item exists.
     */
    private void showRefreshAction() {
        // Expanding the refresh item switches it to its progress view; without the item the
        // request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time once a second; it reschedules itself only while the service
     * plays, and updateSeekBar starts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 sets the bar to -1 and shows 0:00 as the time.
                    final int seekPos = audioService.getPosition();
                    // if seekPos != -1, update the seek bar
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    // otherwise clear the time display
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // fire again
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on each call. It is enabled only while the service plays this list; it
     * then takes the track's duration as maximum, the current position and times, a drag listener,
     * and the matching play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only rewritten when the view was dropped, as in onStop or
                    // playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    final String currentTimeStr;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeStr = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTime(currentTimeStr);
                    final int totalTime = audioService.getDuration();
                    final String totalTimeStr = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(totalTimeStr);
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        // start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set by code also arrives here with
                        // fromUser false and is ignored.
                        if (fromUser && audioService != null) {
                            // seek the current track if it is playing
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // make sure the play button is visible if the media is paused or stopped
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With the service on another list or unbound, the bar is disabled and left as is.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Chooses by both the flag and isPlayingOurPlaylist, so the pause button never shows for
     * another list's playback.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // show the 'pause' button only while our playlist is playing
        if (isPlaying && isPlayingOurPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                // hide the 'play' button
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                // show the 'pause' button
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        // otherwise display the 'play' button
        else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)". The uri is appended if shareable,
     * a blank title gives the uri alone, and the result is wrapped in listening_to, or left empty
     * with neither.
     */
    private String describeTrack(final AudioItem item) {
        // More examples: title "T" with artist "R" only gives "T (R)"; all three give "T (A, R,
        // Y)". Callers check for an empty result to fall back to the app name.
        String statusMessage = "";
        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackYear = item.year;
                final boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                final boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                final boolean haveYear = (trackYear != null && trackYear.length() > 0);
                statusMessage = trackTitle;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (haveAlbum || haveArtist || haveYear) {
                    statusMessage += " (";
                    if (haveAlbum) {
                        statusMessage += trackAlbum;
                        if (haveArtist) {
                            statusMessage += ", ";
                            statusMessage += trackArtist;
                        }
                        if (haveYear) {
                            statusMessage += ", ";
                            statusMessage += trackYear;
                        }
                    }
                    else {
                        if (haveArtist) {
                            statusMessage += trackArtist;
                            if (haveYear) {
                                statusMessage += ", ";
                                statusMessage += trackYear;
                            }
                        }
                        else {
                            if (haveYear) {
                                statusMessage += trackYear;
                            }
                        }
                    }
                    statusMessage += ")";
                }

                // Shareable items add a space and their URL after the description.
                if (item.isShareable()) {
                    if (statusMessage.length() > 0) {
                        statusMessage += " ";
                    }
                    statusMessage += item.url;
                }
            }
            else {
                // Without a title the URL alone is used, if it is non-empty.
                final String fromUri = item.url;
                if (fromUri != null && fromUri.length() > 0) {
                    statusMessage = item.url;
                }
            }
        }
        // Wraps non-empty text in the listening_to string; an empty result means there was nothing
        // to describe.
        return statusMessage.length() > 0 ? getString(R.string.listening_to, statusMessage) : "";
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Takes the service from the binder, shows its position and blink state, then merges
        // playlists: an empty service gets this list, a matching service list replaces the local
        // one, and a different one is left playing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service makes the time text blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // the service playlist is null or empty when the service has no playlist yet
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no list or an empty one gets this list without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    // reset the "next" option when switching track manually
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // otherwise adopt the service playlist if it matches ours
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps the list and the service on one
                    // object; the adapter is pointed at it too.
                    playlist = servicePlaylist;
                    // reset the "next" option when switching track manually
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // if a refresh is pending, start the first track
                if (refreshPending) {
                    // A pending refresh starts the first track once the service is available.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears serviceBound; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color and ALL_TRACKS the plain icon; the handled cases end with an SRC_IN tint in the chosen
     * color, and any other mode is tinted inactive.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView nowPlayingRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (nowPlayingRepeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    nowPlayingRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    nowPlayingRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    nowPlayingRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    nowPlayingRepeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    nowPlayingRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    nowPlayingRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            nowPlayingRepeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive color; SHUFFLE keeps the current icon
     * and tints it active.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackMode mode) {
        final ImageButton nowPlayingShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (nowPlayingShuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    nowPlayingShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    nowPlayingShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    nowPlayingShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            nowPlayingShuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list, reshuffling it and redrawing rows for SHUFFLE, mirrors the
     * mode onto the service's list, updates the indicator, saves the mode and shows the optional
     * message.
     */
    private void setPlaylistMode(final Playlist.PlaybackMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // Turning shuffle on reorders the local list each time it is chosen.
                playlist.shuffle();
                // Redraw the rows in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // reshuffle the service playlist unless it already shares our order
                final boolean isNewPlaylist = (playlist == null) || (!servicePlaylist.hasSameOrder(playlist));
                // The service list is reshuffled only when there is no local list or its order
                // differs from the local one.
                if (isNewPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE in the file getPlaylistMode reads, so the mode survives
        // restarts.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Applies the repeat mode to the service, the local list and the indicator, then saves it
     * under REPEAT_MODE; unlike shuffle, the service gets it through its own setter.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The named file holding the shuffle and repeat modes; list position and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The service that plays the audio content
     */
    private AudioService audioService;

    /**
     * Updates the player controls from the AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this list, so playback of another list
         * does not change these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                // ignore messages while the service plays another playlist
                return;
            }

            if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateStr = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);

                // make sure the play button is swapped
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                // Each state sets the play or pause button, the blink and the bar: Stopped and
                // Preparing reset the position to 0:00, Playing refreshes the bar and starts the
                // updater, Paused starts the blink.
                switch (playbackState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear the track title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title on stop, unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // make sure the seek bar properties stay up to date and start the progress updater
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the bar and time once the bar has been found.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);
                    // update the seek bar
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: title "Song A", service Stopped, new text "Song B" leaves the title
                // empty; a title already showing no_track lets "Song B" through; an empty or null
                // text shows no_track.
                String statusMessage = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");
                if (statusMessage != null && statusMessage.length() != 0) {
                    // clear the text while the audio service is stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusMessage = "";
                        }
                    }
                }
                else {
                    statusMessage = getString(R.string.no_track);
                }
                setTrackTitle(statusMessage);
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a null message is ignored.
                final String errorStr = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    /**
     * View references found lazily; onStop drops seekBar and trackTitleView so they are looked up
     * again.
     */
    private TextView currentTimeView;

    private SeekBar seekBar;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * True while a refresh progress was requested before the refresh menu item existed; saved with
     * the instance state.
     */
    private boolean startProgressWhenReady;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current time text between visible and invisible; started while paused,
     * and stopped with the text made visible when playback stops, prepares or plays and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Chooses the manager route for the playlist; saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; saved with the instance state.
     */
    private boolean needRefresh;

    private Toast toast = null;
    /**
     * Managed dialog ids passed to showDialog; preparing PROGRESS_DIALOG starts a lookup.
     */
    private final static int PROGRESS_DIALOG = 3;
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Used both as permission request codes and to pick the sound type once permission is granted.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    /**
     * RingtoneManager types sent to SetRingtoneService and mapped to labels by getSoundTypeName.
     */
    private final static int RINGTONE_PHONE = RingtoneManager.TYPE_RINGTONE;
    private final static int RINGTONE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final static int RINGTONE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Context menu group ids.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * These groups are added in onCreateItemContextMenu; onContextItemSelected also handles groups
     * written as plain numbers.
     */
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_INFO = 6;
    /**
     * File name the manager loads, saves and expands into.
     */
    private final static String PLAYLIST_FILE = "Audio332476_playlist.json";
    /**
     * Preference keys in the getPrefs file.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private static boolean sShowHints = true;

}
