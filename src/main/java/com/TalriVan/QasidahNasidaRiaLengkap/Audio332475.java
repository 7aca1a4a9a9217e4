/*
 * Shows a list of audio tracks in a RecyclerView, with a control bar holding play, pause,
 * previous, next, a seek bar and shuffle and repeat indicators, and drives a bound AudioService by
 * sending it start intents. The playlist either comes straight from resource arrays, or is loaded,
 * expanded and saved as a JSON file by Audio332475_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new `playlist` that is handed to the service. Shuffle and
 * repeat modes live in shared preferences and are always read back through getPlaylistMode and
 * getRepeatMode. Each row's context menu leads to track info, share, or a ringtone, notification
 * or alarm sound, the last three through a permission flow. onStart binds the service and
 * registers receivers, and onStop undoes both.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Row taps and long presses reach this activity through the two PlaylistAdapter listener
 * interfaces, because refreshList passes `this` as both listeners. Button taps in the control bar
 * come in through View.OnClickListener, since onCreate registers `this` on every button it finds.
 */
public class Audio332475 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ItemLongClickListener {

	/**
	 * Ids passed to showDialog. The loading dialog is prepared anew each time it is shown, and
	 * that preparation is what starts the info fetch. The info dialog is created once and has its
	 * views filled in onPrepareDialog from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * These codes do two jobs. They are the pending action kept in permissionRequestCode, and they
	 * are passed as the permission request code, so onRequestPermissionsResult can map a code back
	 * to a RingtoneManager type. Code 50 is kept apart from them so onActivityResult can tell when
	 * the user returns from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/* Context menu groups */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_BACKGROUND_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_CACHED = 19;

	/**
	 * -1 means the resource id has not been looked up yet. onCreate fills it once from AppName,
	 * and the share actions use it for their fallback text when a track gives nothing to share.
	 */
	int defaultNameResId = -1;

	/**
	 * Static, so every instance of this activity uses the same checker; isParentReachable calls
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds a ringtone, notification or alarm request while a permission dialog or the system
	 * settings screen is open, so the action can resume with the same row when the answer arrives.
	 * -1 in either field means nothing is pending. Every deny, cancel or result path resets both
	 * fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * tintColor is used on active controls and dimmedTint on indicators that are off. Both start
	 * at the same value, and applyColorTheme recomputes them from the theme or from the toolbar
	 * swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int dimmedTint = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and either a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time while a connection is still pending. onStop unbinds if either flag is set, and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches. They decide which context menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts. shareActionEnabled decides whether the toolbar share
	 * action is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The values the track info dialog displays. onSaveInstanceState stores them all and onCreate
	 * reads them back, so an open dialog can be rebuilt with the same text and scroll offset after
	 * the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_TRACK_INFO_LOADING), because onPrepareDialog reads it to choose the task.
	 * A non-null value saved in the instance state makes onCreate treat the info dialog as due
	 * again.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The running info fetch. The loading dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo and every failure path set it back to null.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * Compared with a URL or page by isNewBadHtml. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for expansion by the playlist manager. It decides whether
	 * the refresh action exists, whether onRestart reloads, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * A pending request to start track 0. refreshList and onServiceConnected act on it once both a
	 * playlist and the service are present, and then clear it.
	 */
	private boolean playWhenReady;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainedForConfig;
	/**
	 * Asks for the refresh spinner to start before the refresh menu item exists.
	 * onCreateOptionsMenu calls startRefresh again once it has found the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists and kept
	 * across recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's own list. It can be a different object from the service's list, so the code
	 * compares the two with isSameAs rather than by reference. onServiceConnected replaces it with
	 * the service's object when both describe the same list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private BackgroundTask backgroundTask;
	private MenuItem refreshItem;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean blinkOn = false;

	/**
	 * Posts dialog and view work from the info task callbacks, which may run off the main thread,
	 * to the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Lowercases the fixed word and appends a suffix, so it always returns "audio_event".
	 */
	private static String getEventName() {
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of an expandable list. An empty builder with the stored modes and
	 * owner class is placed in the manager's static slot, then an EXPAND intent is sent. The
	 * intent carries the ids of the four track arrays, the JSON file name, and a request to save
	 * after expanding. PlaylistManagerReceiver handles the answer: PLAYLIST_EXPANDED adopts the
	 * list and stops the spinner, and an ERROR carrying ERROR_EXPANDING only stops the spinner.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio332475_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio332475/playlist_811373_633959_332475";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playbackMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		// The builder's playlist is put into the manager's slot before the intent is sent, so it
		// is already there when the service handles EXPAND.
		Audio332475_PlaylistManager.setCurrentPlaylist(builder.build());

		int filesResId = R.array.Audio332475_track_files;
		int titlesResId = R.array.Audio332475_track_titles;
		int descriptionsResId = R.array.Audio332475_track_descriptions;
		int typesResId = R.array.Audio332475_track_types;

		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332475_playlist.json");
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefresh();
	}

	/**
	 * If the options menu has not been built, refreshItem is null and only the flag is set.
	 * onCreateOptionsMenu then calls this method again once the item exists, which expands its
	 * action view.
	 */
	private void startRefresh() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * The flag is cleared even when there is no menu item, so a menu built later does not start
	 * the spinner again.
	 */
	private void stopRefresh() {

		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The first call creates the adapter, with this activity as both its click and long-click
	 * listener. Later calls only swap in the current playlist. It then scrolls to the row stored
	 * by savePosition, and lastly handles any deferred play request.
	 */
	private void refreshList() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio332475));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences is private to this activity, unlike the named file from getAudioPrefs. A
		// missing "listIndex" scrolls to row 0.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}

		// A deferred play starts track 0 only while the service is stopped, or while it is
		// paused on a different list. The request is cleared either way.
		if (playWhenReady && playlist != null && audioService != null) {
			boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !matchesPlaylist)
				playTrack(0);
			playWhenReady = false;
		}
	}

	/**
	 * A named preference file that holds REPEAT_MODE and PLAYLIST_MODE. Any activity that opens
	 * the same name sees the same modes.
	 */
	private SharedPreferences getAudioPrefs() {

		return getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name, with OFF when nothing is stored: a stored "ONE_TRACK" yields
	 * ONE_TRACK, and an empty file yields OFF. valueOf throws on a name that is not a constant of
	 * the enum. The chain through the playlist and the service is reached only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;

		if (repeatMode == null) {

			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode. It reads PLAYLIST_MODE with SEQUENTIAL as the default, and falls
	 * back to the playlist, then the service, then SEQUENTIAL only if the preferences object is
	 * null.
	 */
	private Playlist.PlaybackMode getPlaylistMode() {

		SharedPreferences prefs = getAudioPrefs();
		Playlist.PlaybackMode playlistMode = prefs != null ?
				Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name())) :
				null;

		if (playlistMode == null) {

			if (playlist != null)
				playlistMode = playlist.playbackMode;
			else if (audioService != null)
				playlistMode = audioService.getPlaybackMode();
			else
				playlistMode = Playlist.PlaybackMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds.
	 * onCreate passes 0 to require a fresh load. The answer is a PLAYLIST_LOADED broadcast, or a
	 * PLAYLIST_NOT_LOADED broadcast, which makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.LOAD", null,
				this, Audio332475_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332475_playlist.json");
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The activity's list is put into the manager's slot before the SAVE intent, so the list
	 * written to the file is this one.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.action.SAVE", null,
				this, Audio332475_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332475_playlist.json");
		Audio332475_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row, plus the player state and current index of the playlist.
	 * RecyclerView.NO_POSITION, which comes back when no row is fully visible or the list is
	 * empty, is stored as 0. `i` is reused: "listIndex" is written before `i` takes the current
	 * index. commit writes synchronously.
	 */
	private void savePosition() {

		if (layoutManager != null) {

			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION)
				i = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						i = playlist.getCurrentIndex();
						editor.putInt("currentTrack", i);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks the row as current on the activity's list, and fetches the item through the adapter,
	 * which needs recyclerView to be set. It does nothing further if the item or the service is
	 * missing. Otherwise it hands the list to the service and sends the play action with
	 * TRACK_INDEX, and binds with the same intent if not bound yet.
	 */
	private void playTrack(int index) {

		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar look the view up
				// again and write the service's now-playing text. updateSeekBar sets the title
				// only while titleView is null.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else
					updateSeekBar();
			}
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml. With lastBadHtml null, "a" is
	 * new; once lastBadHtml is "a", "a" is not new. Null is never new.
	 */
	private boolean isNewBadHtml(String html) {

		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Takes the service from the LocalBinder's reference and brings the two lists together. A
	 * service with no list or an empty list receives the activity's list. A service holding the
	 * same list makes the activity adopt the service's object, and points the adapter at it, so
	 * both share one index and state. A service on another, non-empty list keeps that list.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player stops the blinking of the current time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
				blinkTimer.stop();
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}
				if (playWhenReady) {
					playTrack(0);
					playWhenReady = false;
				}
			}
			// The indicators are redrawn from the stored modes, not from the service's own list.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and queues a load of the cache file
	 * "Audio332475_cache.dat". On disconnect, clears the bound flag and drops backgroundTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio332475_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheServiceBound = false;
			backgroundTask = null;
		}
	};

	/**
	 * Play and pause are exclusive: exactly one of them is visible whenever both views exist.
	 * Playback counts as running only while the service is on this activity's list, so a service
	 * playing another list still shows Play here. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		isPlaying = isPlaying && isCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The seek bar is looked up again on every call, because onStop clears the field. It is
	 * enabled only while the service is on this list. With a track loaded, max is the duration and
	 * a position or duration of -1 shows as 0:00. While playing, progressUpdater is queued for one
	 * second later. Without a track the bar is reset to 0.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService != null && isCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is written only when titleView is null, which happens after playTrack
				// or onStop cleared it, or before it was ever looked up.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else
				seekBar.setProgress(0);

			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on, so setProgress calls from progressUpdater and
					// the receivers never feed back into seekTo. The time label follows a drag
					// even when the service is on another list, but it seeks only on this one.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else
			seekBar.setEnabled(false);
	}

	/**
	 * The clear step of the info helpers: no task is running and no item is pending.
	 */
	void clearTrackInfoLoad() {
		infoLoadTask = null;
		trackInfoItem = null;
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
	 * Clears the pending fetch at once, then posts the rest to the handler so the dialogs are
	 * changed on the handler's thread. The posted code removes the loading dialog, fills the
	 * trackInfo fields and opens the info dialog, whose onPrepareDialog copies them into views.
	 * Artist, album and year are always blank here, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {

		infoLoadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
					String statusText = "";
					// The check against StreamStatus.empty() compares references, so only that
					// exact object skips the status lines. Any other status object adds them.
					if (info != null && info != StreamStatus.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// For item title "Radio" and song title "Hit", the title becomes "Radio",
						// two line separators, then "Hit". An empty song title leaves just
						// "Radio".
						Audio332475.this.trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + info.getSongTitle() :
								item.title;
						// A nonzero online value picks the online string. The listener, peak,
						// maximum and bitrate lines follow, each after a line separator.
						statusText = Audio332475.this.getString(info.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						statusText += lineSeparator + Audio332475.this.getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						statusText += lineSeparator + Audio332475.this.getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						statusText += lineSeparator + Audio332475.this.getString(R.string.metadata_max_listeners,
								info.maxListeners);
						statusText += lineSeparator + Audio332475.this.getString(R.string.metadata_bitrate,
								info.bitrate);
					} else
						Audio332475.this.trackInfoTitle = item.title;

					Audio332475.this.trackInfoShoutcast = statusText;
					Audio332475.this.trackInfoArtist = "";
					Audio332475.this.trackInfoAlbum = "";
					Audio332475.this.trackInfoYear = "";
					Audio332475.this.trackInfoDescription = item.description;
					Audio332475.this.trackInfoScrollY = 0;
					Audio332475.this.showingTrackInfo = true;
					Audio332475.this.showDialog(DIALOG_TRACK_INFO);
					Audio332475.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and any value not listed, sets the shuffle drawable and the dimmed tint. SHUFFLE
	 * only switches to the full tint and keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode playlistMode) {

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {

			switch (playlistMode) {

				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The activity's list is shuffled first. The service's list is shuffled too, unless hasSameOrder
	 * reports it as the list just shuffled.
	 */
	private void setShuffleMode(Playlist.PlaybackMode playlistMode, String message) {

		if (playlist != null) {
			playlist.playbackMode = playlistMode;
			if (playlistMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
				// Redraw the rows in the new order.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		Playlist currentPlaylist = audioService != null ?
				audioService.getPlaylist() :
				null;
		if (currentPlaylist != null) {
			currentPlaylist.playbackMode = playlistMode;
			if (playlistMode == Playlist.PlaybackMode.SHUFFLE) {
				// With no activity list, the service's list is shuffled in any case.
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
					currentPlaylist.shuffle();
			}
		}

		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF, and any value not listed, shows the plain repeat drawable dimmed. ONE_TRACK shows the
	 * repeat-one drawable at full tint, and ALL_TRACKS the plain drawable at full tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {

			switch (repeatMode) {

				default:
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so tintColor is what
					// shows.
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the activity's list, redraws the icon and stores the
	 * name under REPEAT_MODE. A toast is shown only for a message that is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by `which`. The cancel
	 * listener covers a back press or a tap outside the dialog, so callers can clear their pending
	 * state on every way out.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener actionListener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener)
				.setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only when the service and the list both exist and the service's list describes the same
	 * list as the activity's.
	 */
	private boolean isCurrentPlaylist() {

		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds needs the separate write-settings grant, checked with
	 * Settings.System.canWrite. Older versions always return true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as able. PHONE_TYPE_NONE, a device without a voice radio,
	 * returns false, which hides the ringtone menu entry and makes setRingtone refuse
	 * TYPE_RINGTONE.
	 */
	private boolean canSetRingtone() {

		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A track counts as cached only when the cache service is bound, the URL is not empty, and a
	 * file exists at the path the service gives for that URL.
	 */
	private boolean isCached(String url) {

		return cacheService != null && url != null && url.length() > 0 &&
				new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Runs its checks in this order, and each failing check shows a long toast and returns:
	 * storage mounted, playlist present, index valid, not a live stream, and a phone able to take
	 * a ringtone when the type is TYPE_RINGTONE. Then SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int playlistIndex, int ringerType) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringerType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(playlistIndex) ?
				playlist.getItem(playlistIndex) :
				null;
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getTypeName(ringerType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!canSetRingtone() && ringerType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent svcIntent = new Intent(this, SetRingtoneService.class);
		svcIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
		svcIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		svcIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", ringerType);
		this.startService(svcIntent);
	}

	/**
	 * Records the request, then branches on the storage permission. When it is granted, the
	 * request code is mapped to a RingtoneManager type and applied at once, and the pending state
	 * is cleared. When it is missing, the request is made, after a rationale dialog if Android
	 * asks for one. The same code is used as the request code, so onRequestPermissionsResult picks
	 * the type and reads permissionItemIndex.
	 */
	private void requestWritePermission(int ringerType, int playlistIndex) {

		permissionRequestCode = ringerType;
		permissionItemIndex = playlistIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The default branch, like the negative one, clears the pending
								// state, so only OK continues the request.
								switch (which) {

									default:
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio332475.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						});
			} else {

				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringerType);
			}
		} else {

			switch (ringerType) {

				case REQUEST_WRITE_RINGTONE: {
					this.setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_WRITE_NOTIFICATION: {
					this.setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_WRITE_ALARM: {
					this.setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package. When the user comes back, onActivityResult sees code 50 and reruns
	 * requestWritePermission with the stored values if the grant now holds.
	 */
	private void requestSettingsPermission(int ringerType, int playlistIndex) {

		permissionRequestCode = ringerType;
		permissionItemIndex = playlistIndex;
		showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
								startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts, for example TYPE_ALARM to the
	 * alarm_sound string. Any other type throws IllegalArgumentException. setRingtone only ever
	 * passes the three handled types.
	 */
	private String getTypeName(int ringerType) {

		int stringResId;

		switch (ringerType) {

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringerType);
		}

		return getString(stringResId);
	}

	/**
	 * Keeps one Toast and changes its text, so a quick series of messages replaces the text on
	 * screen instead of queueing separate toasts. Null or empty text is ignored.
	 */
	private void showToast(String text) {

		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/* Blinks the current time while playback is not running */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * statusText is written as well as the view, because it is saved in the instance state and
	 * compared with the no_track string by the receiver. The view is looked up lazily, and onStop
	 * clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * -1 means to take the primary text colour of the toolbar_theme attribute. If that attribute
	 * is missing, the previous tintColor stays. dimmedTint is the theme's secondary text colour
	 * derived from the tint, or the tint itself without the attribute. Both indicators start
	 * dimmed here until updateShuffleIcon and updateRepeatIcon recolour them.
	 */
	private void applyColorTheme(int themeColor) {

		if (themeColor == -1) {
			int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeAttr));
				tintColor = themeColor;
			}
		} else
			tintColor = themeColor;

		dimmedTint = tintColor;
		int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			dimmedTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeAttr), tintColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Moves the bar to the service's position and queues itself again one second later while the
	 * service is playing. The loop ends once playback stops, the service is gone, or seekBar is
	 * null, which onStop sets.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the control bar into its stub, wires the buttons, sets up the list and restores the
	 * saved dialog and refresh state. It then chooses the source of the playlist. When the manager
	 * is not loading: an expandable list is loaded through the manager, whose answer arrives by
	 * broadcast, and any other list is built from the resource arrays at once and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio332475_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id from its own layout instead of taking the
			// stub's inflated id.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultNameResId == -1)
			defaultNameResId = AppName.getDefaultNameResId(this);
		// Turned on when the dialog was showing or a fetch was pending. It only selects the
		// maximum age of 0 for the load below.
		boolean showTrackInfoWhenReady = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfoWhenReady = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackInfoWhenReady = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back into the title right away, before the service
			// reports anything.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		playWhenReady = false;
		if (!Audio332475_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio332475_track_types,
					R.array.Audio332475_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 forces a fresh load when the track info dialog is open or
				// being restored. Otherwise a saved playlist up to a day old is accepted.
				loadPlaylist(showingTrackInfo || showTrackInfoWhenReady ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio332475/playlist_811373_633959_332475";
				builder = builder.fromResources(
						this,
						R.array.Audio332475_track_files,
						R.array.Audio332475_track_titles,
						R.array.Audio332475_track_descriptions,
						R.array.Audio332475_track_types);
				builder.buildMode = Playlist.BuildMode.AUTOMATIC;
				builder.playbackMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is still busy, for example after recreation during a load, no new
			// request is sent. The broadcast that is coming brings the list. The expandable flags
			// are recomputed only on a fresh start, since a restored state already holds them.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio332475_track_types,
						R.array.Audio332475_track_files);
			if (Audio332475_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored once here.
		if (display != null) rotation = display.getRotation();

		applyColorTheme(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio332475_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch colour of -1 leaves the control bar background as it is. The title colour goes to
	 * applyColorTheme, where -1 again means the theme's own text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitle) {

		if (swatchRgb != -1) {

			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(swatchTitle);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only expandable lists react. If the manager reports EXPANDED, the list is expanded again. If
	 * it reports SAVED, the saved file is reloaded with a one-day maximum age. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio332475_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row and current track on every pause, so refreshList can restore them
		// later.
		savePosition();
		retainedForConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored only while a fetch is pending. A null here makes onCreate read no item back.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while the dialog is
		// open. When nothing is stored, onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		boolean wantsRedraw = false;
		// Context menu items carry the playlist position as item id and the action as group id, as
		// built in onCreateItemContextMenu. An id of -1 goes to the base class.
		int playlistIndex = item.getItemId();
		if (playlistIndex == -1)
			return super.onContextItemSelected(item);
		int id = item.getGroupId();

		switch (id) {
			// The three sound groups share one path. With the feature on, the system-settings
			// grant is checked first. With it, the storage permission step follows; without it,
			// the user is sent to the settings screen first. true is returned even when the
			// feature is off, so the base class never sees these items.
			case GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_RINGTONE, playlistIndex);
					} else {
						requestSettingsPermission(REQUEST_WRITE_RINGTONE, playlistIndex);
					}
				}
				return true;
			}

			case GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_NOTIFICATION, playlistIndex);
					} else {
						requestSettingsPermission(REQUEST_WRITE_NOTIFICATION, playlistIndex);
					}
				}
				return true;
			}

			case GROUP_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_ALARM, playlistIndex);
					} else {
						requestSettingsPermission(REQUEST_WRITE_ALARM, playlistIndex);
					}
				}
				return true;
			}

			// Shares plain text built by getListeningText. When that is empty, the listening_to
			// string with the app name is shared instead. A missing playlist or item shows a long
			// toast and sends nothing.
			case GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					int messageResId;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(playlistIndex);
						if (itemToShare != null) {
							String text = getListeningText(itemToShare);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							messageResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this,
									messageResId,
									Toast.LENGTH_LONG).show();
						}
					} else {
						messageResId = R.string.error_no_playlist;
						Toast.makeText(this,
								messageResId,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			// Only cacheable, non-live items are downloaded. A bound cache service is called
			// directly. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
			// The background variant below differs only in passing false.
			case GROUP_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent downloadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case GROUP_BACKGROUND_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent downloadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}

			// Cancelling needs a bound cache service, as it has no intent route.
			case GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			}

			case GROUP_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					// Seeking to 0 happens only when the service is on this list and is at that
					// position. The stored cache position is reset to 0 either way whenever the
					// cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemIndex(playlist.getUrlAt(playlistIndex), 0);
						}
						wantsRedraw = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemIndex(playlist.getUrlAt(playlistIndex), 0);
							wantsRedraw = true;
						}
					}
					if (wantsRedraw) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case GROUP_PLAY:
			case 15: {
				playTrack(playlistIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only on the row the service is playing from this list. Any other
			// row is ignored, and true is still returned.
			case GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			case GROUP_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			// Deletes the item's cached file, through the bound cache service or else through a
			// DELETE intent, in the same two ways as the download cases.
			case GROUP_DELETE_CACHED: {
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}

			// Both branches do the same thing. The choice between a stream status fetch and a file
			// or asset metadata fetch is made in onPrepareDialog, which reads trackInfoItem, so
			// the field has to be set before showDialog.
			case GROUP_TRACK_INFO: {
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (audioItem.source.isLiveStream()) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						} else {
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * For title "Song", artist "Band" and album "Live", this gives "Song (Band, Live)"; missing
	 * parts drop out along with their commas. Remote items add a space and the URL. Without a
	 * title only the URL is used. The result is wrapped in the listening_to string, or left empty
	 * with neither.
	 */
	private String getListeningText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String description = name + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum)
							description += ", " + album;
						if (haveYear)
							description += ", " + year;
					} else {
						if (haveAlbum) {
							description += album;
							if (haveYear)
								description += ", " + year;
						} else if (haveYear)
							description += year;
					}
					name = description + ")";
				}

				// A shareable item gets its URL appended after a space, for example "Song (Band,
				// Live)" becomes "Song (Band, Live) " followed by the URL.
				if (item.isShareable()) {
					if (name.length() > 0)
						name += " ";
					name += item.url;
				}

				itemText = name;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0)
					itemText = item.url;
			}
		}

		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos >= 0) {
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which is how
	 * onContextItemSelected decodes them. An invalid position adds nothing. A null item still gets
	 * the sound and share entries under a generic header, but no track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {

		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && canSetRingtone())
				menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Only the return from the write-settings screen is handled. The grant is read again from
	 * canWriteSettings and resultCode is not used. With the grant, the stored request goes on to
	 * the storage permission step; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {

			if (canWriteSettings()) {

				if (permissionRequestCode != -1 && permissionItemIndex != -1) {

					requestWritePermission(permissionRequestCode, permissionItemIndex);
				}
			} else {

				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults, which Android returns when the request is interrupted, counts as
	 * denied. Codes 1 to 3 apply the sound for the row in permissionItemIndex. Every other code
	 * goes to the base class. The pending state is cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_WRITE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * The Activity creates each managed dialog once and reuses it until removeDialog, so
	 * trackInfoView is inflated once and reused for every later display. The loading dialog is
	 * always removed after use, so each fetch gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case DIALOG_TRACK_INFO: {

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								Audio332475.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								Audio332475.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_TRACK_INFO_LOADING: {

				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task exists. The task is cancelled with
						// interruption, the pending state is cleared and the dialog is removed.
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							trackInfoItem = null;
							Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}

				});
				dialog = pDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// Each of the five sections shows its heading, divider line and text only when its
			// field is not empty, and hides all three otherwise. Artist, album and year are hidden
			// for anything showTrackInfo fills, since it blanks them. An empty title shows the
			// track_has_no_title string.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								this.getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll lets the new text be laid out first;
								// otherwise scrollTo would be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Preparing the loading dialog starts the fetch for trackInfoItem. A live stream whose
			// URL passes isNewBadHtml gets a StreamStatusTask, and one whose URL does not opens
			// the dialog with an empty status. An asset gets an AssetInfoTask on a descriptor
			// opened from the APK. Other items get a FileInfoTask on their URL. With no pending
			// item the dialog is just removed.
			case DIALOG_TRACK_INFO_LOADING: {

				final AudioItem trackItem = trackInfoItem;
				if (trackItem != null) {
					if (trackItem.source.isLiveStream()) {
						if (isNewBadHtml(trackItem.url)) {
							trackInfoItem = trackItem;
							BadHtmlCallbacks callbacks = new BadHtmlCallbacks() {

								@Override
								public boolean isNewContent(String html) {
									return isNewBadHtml(html);
								}

								@Override
								public void onCancelled() {
									// On cancel the pending state is cleared at once, while the
									// dialog removal is posted to the handler.
									infoLoadTask = null;
									trackInfoItem = null;
									handler.post(new Runnable() {

										@Override
										public void run() {

											Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
										}
									});
								}

								@Override
								public void onHavePage(String url, String html) {
								}

								@Override
								public void onHaveContent(String url, StreamStatus info) {
									showTrackInfo(trackItem, info);
								}
							};
							StreamStatusTask streamTask = new StreamStatusTask(callbacks);
							infoLoadTask = streamTask;
							streamTask.execute(trackItem.url);
						} else {
							/* Same stream URL as before, show the same info */
							showTrackInfo(trackItem, StreamStatus.empty());
						}
					} else {
						trackInfoItem = trackItem;
						InfoCallbacks callback = new InfoCallbacks() {

							@Override
							public void onCancelled() {
								infoLoadTask = null;
								trackInfoItem = null;
								handler.post(new Runnable() {

									@Override
									public void run() {

										Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
									}
								});
							}

							@Override
							public void onHaveContent(String url, StreamStatus info) {
								showTrackInfo(trackItem, info);
							}
						};
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoLoadTask = assetTask;
							try {
								String fileName = trackItem.url;
								String folderName = playlist.folder;
								// With folder "tracks" and URL "a.mp3", the asset opened is
								// "tracks/a.mp3". A null or empty folder opens the URL as given.
								if (folderName != null && !"".equals(folderName))
									fileName = folderName + "/" + fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(afd);
							} catch (IOException ioex) {
								ioex.printStackTrace();
								infoLoadTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {

											Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
											showTrackInfo(trackItem, StreamStatus.empty());
										}
									});
								}
							}
						} else {
							FileInfoTask metadataTask = new FileInfoTask(callback);
							infoLoadTask = metadataTask;
							metadataTask.execute(trackItem.url);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio332475.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that need expansion. A spinner requested before
		// the menu existed is started here, once refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * stored preferences. Any repeat value not listed checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.PlaybackMode playlistMode = getPlaylistMode();
				int resId = (playlistMode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = shuffleModeSubmenu.findItem(resId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
					default:
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
				}
				MenuItem subMenuItem = repeatModeSubmenu.findItem(resId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Both shuffle items leave handled false after applying the mode, so the item also goes to
		// super.onOptionsItemSelected. Repeat items count as handled only when a playlist exists.
		switch (item.getItemId()) {

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// The scroll row is saved before the rebuild, so refreshList can return to it when the
			// expanded list arrives.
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

			// Prefers the service's now-playing text, unless it is empty or the no_track string,
			// and appends the URL of a shareable current item: "Song" and a URL make the
			// listening_to text for "Song", a space, then the URL. Without a loaded track it uses
			// the activity's current item, and failing both the app name.
			case R.id.share: {
				String shareTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareTitle.length() > 0)
							shareTitle += " ";
						shareTitle += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem nextItem = playlist.getCurrentItem();
					shareTitle = getListeningText(nextItem);
				}
				if (shareTitle.length() == 0)
					shareTitle = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off: {

				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {

				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all: {

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_off: {

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}

			default:
				handled = false;
				break;
		}

		if (handled)
			return true;
		else if (super.onOptionsItemSelected(item))
			return true;
		else
			return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Play sends the activity's current index, or 0 without a list. Previous and next go to the
	 * service only while it is on this list; otherwise they just move the activity's own index and
	 * redraw the rows. The shuffle button toggles the mode, and the repeat button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		// A null view gives View.NO_ID, which matches no button.
		int id = v != null ? v.getId() : View.NO_ID;
		Intent intent;

		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {

			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {

			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {

			if (isCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {

			if (isCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			if (getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {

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

				default:
					break;
			}
		}
	}

	/**
	 * Binds to the service with its START action unless a bind is done or pending. It then
	 * registers the three receivers, each only if its field is null, so a second onStart without
	 * an onStop does not register them twice. Lastly it refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				this.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				this.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				this.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels cache syncing and unbinds. Each
	 * receiver field is cleared before unregisterReceiver, so a later onStart registers it again.
	 * Dropping the view fields makes the next updateSeekBar and setTrackTitle look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio332475_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {

			this.unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			BroadcastReceiver receiver = audioServiceReceiver;
			audioServiceReceiver = null;
			this.unregisterReceiver(receiver);
		}

		if (ringtoneReceiver != null) {
			BroadcastReceiver receiver = ringtoneReceiver;
			ringtoneReceiver = null;
			this.unregisterReceiver(receiver);
		}

		if (playlistManagerReceiver != null) {
			BroadcastReceiver receiver = playlistManagerReceiver;
			playlistManagerReceiver = null;
			this.unregisterReceiver(receiver);
		}

		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * A running info fetch is cancelled, and the pending item and the service reference are
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/* Hands a refreshed playlist to the service, keeping the current track when it is the same list */
	private void updateServicePlaylist(Playlist refreshedPlaylist) {

		// A service without a list simply receives the refreshed one. A service holding a
		// different list, judged by isSameAs, keeps it, and the method returns early. When the
		// service's list is equal to the activity's, the index is left alone and only the player
		// state is copied over.
		if (audioService != null && refreshedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.clearComparisonCache();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(refreshedPlaylist))
						return;
					// The service's index is kept while the refreshed list has the track the
					// service is playing at it. Otherwise the track is looked up in the refreshed
					// list, first by item and then by URL. For example, if the service is on index 3 but its
					// current item now sits at 5 in the refreshed list, 5 is used.
					int i = serviceList.getCurrentIndex();
					if (i == -1 || !AudioItem.isSameTrack(refreshedPlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = refreshedPlaylist.indexOf(item);
							if (i == -1)
								i = refreshedPlaylist.indexOfUrl(item.url);
						} else
							i = -1;
					}
					if (refreshedPlaylist.isValidIndex(i))
						refreshedPlaylist.setCurrentIndex(i);
				}
				refreshedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(refreshedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list, apply the stored modes
	 * to it, pass it to the service, redraw the rows and refresh both icons. A load also saves the
	 * list and updates the seek bar, and an expansion stops the spinner. PLAYLIST_NOT_LOADED
	 * starts an expansion instead. ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced, so it compares the service's list with
				// the previous activity list.
				boolean reloadPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode playlistMode = getPlaylistMode();
				Playlist refreshedPlaylist = Audio332475_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (reloadPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.stop();
						}
					}
				}
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean reloadPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode playlistMode = getPlaylistMode();
				Playlist refreshedPlaylist = Audio332475_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (reloadPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefresh();
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332475.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the STATUS extra does not name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {

						case ERROR_EXPANDING:
							stopRefresh();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this activity's list, so another list's
	 * playback never moves these controls. STATE_CHANGED updates the buttons, blink timer and time
	 * label, then redraws the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED
	 * sets the title, and ERROR shows the error message in its place.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylist())
				return;

			if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
				intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.stop();
						// The blink may have left the time hidden.
						if (currentTimeView != null)
							currentTimeView.setVisibility(View.VISIBLE);
						break;
					}

					case Playing: {

						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					case Preparing: {

						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Stopping blanks the title unless it already shows the no_track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, real text is blanked when
				// the title already shows something other than no_track, which keeps it cleared as
				// in the Stopped case.
				if (trackText == null || trackText.length() == 0)
					trackText = getString(R.string.no_track);
				else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					trackText = "";
				setTrackTitle(trackText);
			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Brings the cache service's entries into line with the files and the player. An entry marked
	 * completed loses that mark when caching is off or its file is gone. Queued downloads are
	 * restarted when auto-download is on. PLAYING or STREAMING marks are removed from tracks the
	 * player is not on, and the current track is marked streaming, playing or paused to match the
	 * player. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean changed = false;

			if (playlist == null || cacheService == null) {
				return new Boolean(changed);
			}

			boolean keepWithoutFilesystemFiles = CachePolicy.isCacheEnabled();
			boolean initializeUnfinishedDownloads = CachePolicy.isAutoDownloadEnabled();
			if (audioService != null) {
				boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// When the service is on another list, an empty item stands in for the current
				// one, so isSameAs is never given null.
				AudioItem currentItem = onPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.url;
						boolean listedTrack = item.isSameAs(currentItem);
						if (cacheService.contains(url)) {
							CacheItem cacheItem = cacheService.getItem(url);
							// With caching on and the file present, a completed entry stays
							// completed. A missing file, or caching turned off, resets it to not
							// completed.
							if (cacheItem.completed && !(keepWithoutFilesystemFiles && isCached(url))) {
								cacheService.setCompleted(url, false);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (initializeUnfinishedDownloads && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream())
									cacheService.download(item.url, false, false);
							} else {
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!onPlaylist || !listedTrack)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (onPlaylist && listedTrack) {
							if (audioService.isPlaying() && audioService.isStreaming()) {
								cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								changed = true;
							} else if (audioService.isPlaying()) {
								cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service, only the completed marks are checked, in the same way as
				// above.
				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.url;
						if (cacheService.contains(url) && cacheService.getItem(url).completed &&
								!(keepWithoutFilesystemFiles && isCached(url))) {
							cacheService.setCompleted(url, false);
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			// The rows are redrawn only for an uncancelled run that changed something, and only
			// while the list view exists.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
