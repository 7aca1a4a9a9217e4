/*
 * Runs a single audio playlist screen. onCreate builds the list from resource arrays or asks
 * Audio332473_PlaylistManager to load or expand it, and the manager's broadcasts then replace the
 * playlist and push it to the bound AudioService through syncServicePlaylist. onStart binds the
 * service and registers three receivers that onStop removes; service broadcasts drive the title,
 * seek bar and play buttons only while the service holds this playlist. Context menu actions are
 * decoded from menu group numbers, and permission and settings prompts carry their request across
 * in pendingPermissionType and pendingTrackIndex. Track info uses two dialogs: showing dialog 3
 * starts a load in onPrepareDialog, and the result fills the info fields that onPrepareDialog
 * copies into dialog 2.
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
import android.graphics.Color;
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
 * Shows one playlist, drives the bound AudioService, follows broadcasts from the service and the
 * playlist manager, and offers per-track actions from a context menu.
 */
public class Audio332473 extends AndromoActivity implements View.OnClickListener,
                                                       PlaylistAdapter.ItemClickListener,
                                                       PlaylistAdapter.ItemLongClickListener {
	private static boolean sFirstRun = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the "material"
	 * style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when the top colour is not white, then used as the
	 * controls' background.
	 */
	private int toolbarColor;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Mirrors the text last passed to setTitle(String); it is saved under StatusText and compared
	 * with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private BackgroundTask backgroundTask;

	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	/**
	 * When set, the next service connection or list refresh plays track 0 and clears the flag.
	 */
	private boolean pendingPlaylistSync;
	private boolean playlistExpandable;
	/**
	 * The refresh action found in onCreateOptionsMenu; null before the menu exists or when
	 * needRefresh is false, and then spinner calls only record the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Saved under StartProgressWhenActionReady, so a spin requested before the menu existed
	 * survives recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * -1 until onCreate asks AppName for the label resource; both share paths fall back to that
	 * name.
	 */
	int defaultNameResId = -1;
	/**
	 * -1 means nothing is pending. 1, 2 and 3 mean ringtone, notification and alarm, and the
	 * values persist across permission and settings prompts.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting on a permission or settings answer; -1 when nothing is
	 * waiting.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set in onServiceConnected and set to null only in onDestroy, so onStop's unbind leaves the
	 * reference in place.
	 */
	private AudioService audioService;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView elapsedText;
	private TextView totalText;
	private TextView titleText;
	private Toast toast = null;
	/**
	 * Tint for transport controls and for the shuffle and repeat icons when on; applyThemeColors
	 * replaces this starting value.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
	 * choose between binding and refreshing the seek bar.
	 */
	private boolean serviceBound = false;
	/**
	 * This prevents a second bindService while a bind is under way. It is cleared when onStop
	 * unbinds.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and the matching branches in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean showShareMenu = true;
	private boolean blinkVisible = false;

	/**
	 * Set once the cache connection delivers the service; download and delete actions send
	 * startService intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private View infoDialogView;
	/**
	 * The item whose info is being fetched; onPrepareDialog reads it to choose a loader, and it is
	 * saved under GettingTrackInfo and restored in onCreate.
	 */
	AudioItem gettingTrackItem;
	/**
	 * True while dialog 2 should be showing; onPrepareDialog fills the dialog only when it is set,
	 * and the OK button and cancel clear it.
	 */
	boolean infoDialogShown;
	/**
	 * Text for the info dialog's sections; a null or empty value hides that section's heading,
	 * divider and text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoExtra;
	String infoDescription;
	/**
	 * Vertical scroll of the info dialog, reapplied by a posted scrollTo when the description is
	 * shown and saved only while the dialog's scroll view exists.
	 */
	int trackInfoScrollY;

	/**
	 * The running info loader; cancelling dialog 3 or destroying the activity cancels it.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * volatile, so a value written on another thread is visible here without locking.
	 */
	volatile String lastBadHtml;
	private boolean retaining;

	/**
	 * Created on the thread that constructs the activity, so loader callbacks that post through it
	 * run there.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * On connect, the activity adopts the service's copy of a matching playlist so the list and
	 * the player share one object. Otherwise it gives the service its own list. setAutoPlay(false)
	 * keeps binding from starting playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the service to return a LocalBinder; any other binder type throws
			// ClassCastException.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// The seek bar is refreshed before the playlist is reconciled below; later it is
			// refreshed again only through playTrack when a sync is pending.
			updateSeekBar();
			// A paused service should not blink the elapsed time, so the timer is stopped as soon
			// as the state is known.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty playlist in the service is treated like none, and ours replaces it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A service playing a different, non-empty playlist is left as it is and not
					// given this list.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						// The service has the same playlist, use the service's copy
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is switched to the service's object too, so the rows show
						// the service's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service is not playing a playlist yet, set it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending sync plays track 0 as soon as the service is available, then clears
				// the flag.
				if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}

			// The icons come from the stored settings, not the service, so they are right even
			// before a playlist exists.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to load this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The cache file name is built from this screen's class name.
			audioCacheService.queueLoad("Audio332473_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			backgroundTask = null;
		}
	};

	/**
	 * Each tick shows or hides the elapsed time. blinkVisible holds the visibility to apply on the
	 * next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (elapsedText != null) {
					elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends on its own
	 * once playback stops or the service is gone. A position of -1 shows the label as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			// The repost is inside this check, so once onStop clears seekBar the next pending run
			// ends the loop.
			if (seekBar != null) {
				int position = audioService.getPosition();
				String elapsedTime = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					elapsedTime = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setElapsedTime(elapsedTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A" and year "1999" with no album gives "Song (A, 1999)". A
	 * streamable item then gets " " plus its URL. With no title the URL alone is used. With
	 * neither, the result is empty, so the caller shares the app's name instead.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			// A null or empty title skips the brackets and uses the URL alone, without checking
			// isShareable.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when artist, album or year is present. Whichever
				// comes first is followed by the rest, each after ", ".
				if (hasArtist || hasAlbum || hasYear) {
					String fullTitle = title + " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
					title = fullTitle;
				}

				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;

			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request before checking, so the rationale dialog and onRequestPermissionsResult
	 * can find the track. Codes 1, 2 and 3 mean ringtone, notification and alarm. If permission is
	 * already granted the sound is set at once and the pending values are cleared.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = itemIndex;
		// The permission is checked on every call, so a grant from an earlier request goes
		// straight to setAsSound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// shouldShowRequestPermissionRationale is true after an earlier denial; the app then
			// explains first and requests only when OK is tapped.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirm(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The request code is read from pendingPermissionType when OK
									// is tapped, so it matches the request pending at that moment.
									case DialogInterface.BUTTON_POSITIVE:
										// User tapped the Continue button
										ActivityCompat.requestPermissions(Audio332473.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// User tapped the Cancel button
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;

									// Any other button also drops the pending request.
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// Without a rationale the system dialog is asked for at once; its answer reaches
				// onRequestPermissionsResult with the same code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
			// The pending values stay set while the system dialog is up.
			// onRequestPermissionsResult or the Cancel path clears them.
			return;
		}

		// pendingPermissionType equals requestCode at this point. Any code other than 1 to 3 does
		// nothing.
		switch (pendingPermissionType) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.LOAD", null,
				this, Audio332473_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
				"Audio332473_playlist.json");
		// onCreate passes 0 when track info must be shown again and one day otherwise, and
		// onRestart passes one day.
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Brings the service's playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over while the service is unbound or when there is no new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearComparisonCache();

				// If the service already holds our current playlist object, index matching is
				// skipped and only the state and list are handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service is playing a different playlist. It is left untouched, and
					// setPlaylist below is not reached.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service at index 4 keeps 4 if the new list has the same track
					// at 4; if that track moved to 6, indexOf finds 6; if indexOf misses,
					// indexOfUrl matches by URL.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the new list has the item actually
					// playing at it. Otherwise the item is looked up in the new list, first as an
					// item and then by URL.
					boolean needToResetIndex = currentIndex == -1 ||
							!AudioItem.isSameTrack(
									newPlaylist.getItem(currentIndex),
									audioService.getCurrentItem());

					if (needToResetIndex) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the player state lets the rebuilt list show the same play or pause state
				// as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// This is also reached when the service had no playlist, so the new list is handed
			// over.
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset to 0 after every hand-over, as everywhere this class gives the
			// service a playlist.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so manager results sent while the screen is
	 * stopped are not received here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded playlist replaces the activity's list, is reconciled with the service, and
			// is written back through savePlaylist.
			if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is worked out before playlist is replaced, so it compares the service with
				// the old list. A service with no playlist counts as matching.
				boolean serviceMatchesPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSameAs(playlist));

				// The stored settings override whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.PlaybackMode shuffleMode = getPlaybackModeSetting();
				// getCurrentPlaylist reads the manager's static slot, the same one savePlaylist
				// and expandPlaylist fill before starting the service.
				Playlist newPlaylist = Audio332473_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					// refreshList runs after the service sync, so a pending sync inside it
					// compares against the updated service list.
					refreshList();
					updateModeIcons();

					// Save it for next time
					savePlaylist();

					// This happens only when the service held the old version of this playlist, or
					// no playlist at all.
					if (serviceMatchesPlaylist) {
						// Make sure the service has the loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar is checked again, since the service may now hold this list.
					updateSeekBar();

					// Stop blinking the elapsed time if we're paused
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Need to expand the playlist
				expandPlaylist();

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// EXPANDED is handled like LOADED except that savePlaylist is not called, because
				// expandPlaylist asks the manager to save after expanding.
				boolean serviceMatchesPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.PlaybackMode shuffleMode = getPlaybackModeSetting();
				Playlist newPlaylist = Audio332473_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (serviceMatchesPlaylist) {
						// Make sure the service has the expanded playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshSpinner();

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the status extra is read; an ERROR broadcast without one changes nothing.
				String statusString = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus name, or valueOf throws. Only
					// ERROR_EXPANDING stops the spinner, because only expansion starts it.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist. The list then scrolls to
	 * the saved listIndex, which defaults to 0.
	 */
	private void refreshList() {

		// Without a recycler nothing is done, including the pending sync below.
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				// The activity serves as context, click listener and long-click listener, which is
				// why it implements both adapter interfaces.
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
														R.layout.audio_list_row_audio332473));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex lives in this activity's own preferences (getPreferences). The repeat and
			// shuffle modes live in the shared file from getPrefs.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Example: a listIndex of 12 saved by savePosition scrolls row 12 into view; with
				// nothing saved, row 0 is used.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlaylistSync) {
				if (playlist != null) {
					if (audioService != null) {
						boolean serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
						// Track 0 plays only when the service is stopped, or is paused on a
						// different list. The flag stays set while the service is unbound, so
						// onServiceConnected can act on it.
						if (audioService.isStopped() ||
							(audioService.isPaused() && !serviceMatchesPlaylist)) {
							playTrack(0);
						}
						pendingPlaylistSync = false;
					}
				}
			}
		}
	}

	/**
	 * The file name does not depend on this class, unlike getPreferences, which is keyed by the
	 * activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity",
										   Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Without a stored value this defaults to OFF. A stored name that isn't a RepeatMode
			// constant makes valueOf throw IllegalArgumentException. The fallbacks below are only
			// used when prefs is null.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.PlaybackMode getPlaybackModeSetting() {

		Playlist.PlaybackMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
			// Without a stored value this defaults to SEQUENTIAL. A stored name that isn't a
			// PlaybackMode constant makes valueOf throw IllegalArgumentException.
			mode = Playlist.PlaybackMode.valueOf(modeName);
		}

		// As with the repeat mode, this chain runs only when getPrefs returns null: the playlist's
		// mode, then the service's, then SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackMode;
			} else {
				if (audioService != null) {
					mode = audioService.getPlaybackMode();
				} else {
					mode = Playlist.PlaybackMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	// Saves the list position and the playback state to the preferences
	private void savePosition() {

		if (layoutManager != null) {
			// The first fully visible row is stored, so a row cut off at the top is not the one
			// restored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						// The player state is stored by enum name and the current track as a
						// playlist index, -1 when none is current.
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through a static setter rather than the intent, so it must
	 * be set before startService. The PLAYLIST_SAVED broadcast that follows is ignored.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.SAVE", null,
				this, Audio332473_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
				"Audio332473_playlist.json");
		Audio332473_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Receivers, the transport buttons and the seek bar all use this test; it is false before the
	 * service first connects.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * This is false whenever the cache service isn't bound.
	 */
	private boolean isCached(String url) {
		// The file from getPath must exist on disk, so an entry whose file was deleted counts as
		// not cached.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * One Toast instance is reused for every message. Empty or null messages are skipped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Reusing one toast replaces the text of a toast still on screen instead of
				// queuing another.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the menu item doesn't exist yet, refreshSpinning remembers the request so
	 * onCreateOptionsMenu can start the spinner later. It is true only in that deferred case.
	 */
	private void startRefreshSpinner() {
		boolean needToStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needToStart = false;
		}
		refreshSpinning = needToStart;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Forcing the text visible stops it staying hidden from the last tick.
	 */
	private void restartBlink() {
		if (blinkTimer != null && elapsedText != null) {
			blinkTimer.start();
			elapsedText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Sets both the bar and the elapsed label to zero; the Stopped broadcast uses it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedTime("0:00");
	}

	/**
	 * Both icons follow the stored settings, not the playlist object.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaybackModeSetting());
		updateRepeatIcon(getRepeatModeSetting());
	}

	/**
	 * The view is looked up lazily and cached; onStop does not release this reference.
	 */
	private void setTotalTime(String timeString) {
		if (totalText == null) {
			totalText = (TextView)findViewById(R.id.time_total);
		}
		if (totalText != null) {
			totalText.setText(timeString);
		}

	}

	/**
	 * Telephony is assumed when no TelephonyManager is returned.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		// PHONE_TYPE_NONE marks a device with no voice radio, where setAsSound refuses ringtones
		// and the context menu hides the ringtone entry.
		TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// See if there is a telephone service and it is present
		if (tel != null) {
			// If not, then we cannot set a ringtone.
			result = tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Registered in onStart and removed in onStop; setAsSound starts the service whose results
	 * reach it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not live, and
	 * telephony for ringtones. Each failure shows a toast. The result is broadcast back to
	 * SetRingtoneReceiver, which ignores it.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {

		// Only MEDIA_MOUNTED passes; read-only or absent storage gets the no-external-storage
		// toast with the sound type's name.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// An index of -1, as left by a cleared request, ends in the "could not get
				// selected item" toast.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// item.source is read without a null check, so every item must carry a source.
					if (item.source.isLiveStream()) {
						// Can't make a live stream a ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					} else {
						// Only ringtones need telephony; notification and alarm sounds are allowed
						// on any device.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						} else {

							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item goes as a Parcelable extra, as in onSaveInstanceState,
							// along with the playlist folder that asset names are prefixed with.
							intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other type throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Before Android M there is no runtime grant for writing settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite reports the special write-settings access the user grants
			// on a system screen, not a normal runtime permission.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which must
	 * match onActivityResult. The pending request survives while that screen is open.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = itemIndex;
		showConfirm(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User tapped the Continue button
								Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's own page on the write-settings
								// screen.
								setIntent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
								startActivityForResult(setIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// User tapped the Cancel button
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	private void showConfirm(String message,
							 DialogInterface.OnClickListener clickListener,
							 DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons and tells them apart by the which argument; back or an
		// outside tap goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setElapsedTime(String timeString) {
		if (elapsedText == null) {
			elapsedText = (TextView)findViewById(R.id.time_current);
		}
		if (elapsedText != null) {
			elapsedText.setText(timeString);
		}
	}

	/**
	 * The seek bar is looked up again each time because onStop releases it. It stays disabled
	 * unless the service is playing this playlist.
	 */
	private void updateSeekBar() {
		// The bar is always looked up fresh, and the assignment also feeds the cached field that
		// resetProgress and the receiver use.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum is the service's duration; progress values below use the same
					// units.
					seekBar.setMax(audioService.getDuration());

					// playTrack clears titleText. That makes this branch set the title from the
					// service's now-playing text after a track change.
					if (titleText == null) {
						setTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String elapsedTimeString = "0:00";
					// A position of -1 sets the bar to 0 and the label to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						elapsedTimeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setElapsedTime(elapsedTimeString);

					String totalTimeString = "0:00";
					int duration = audioService.getDuration();
					// A duration of -1 leaves the total label at 0:00.
					if (duration != -1) {
						totalTimeString = TimeFormat.format(duration);
					}
					setTotalTime(totalTimeString);

					// This starts the progressUpdater loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. A user drag seeks only when this playlist
				// is playing; otherwise only the elapsed label moves.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setElapsedTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Empty on purpose
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Empty on purpose
					}
				});
				// The buttons follow isPlaying only on this branch; when the bar is disabled the
				// buttons stay as they were.
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Registered in onStart for the five service actions listed there, and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service plays some other playlist. That stops
			// another list's playback from driving these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
				intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
				// stateName must be a PlaybackState constant name. valueOf throws
				// IllegalArgumentException on any other name and NullPointerException on null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Preparing sets the title from the service, shows pause, restarts the
						// blink and zeroes the bar and label before the track has a position.
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						restartBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						restartBlink();
						// When stopped, the title is cleared unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					case Playing:
						// Playing goes through updateSeekBar, which sets the maximum and starts
						// the progress loop for the new track.
						updateSeekBar();
						updatePlayButtons(true);
						restartBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						stopBlink();
						// The blink may have left the time hidden.
						if (elapsedText != null) {
							elapsedText.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
				// The list is redrawn so the row markers follow the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra defaults to 0, which moves the bar to the start.
					int position = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedTime(TimeFormat.format(position));
				}

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// While stopped, new non-empty text is blanked unless the title already shows
					// no_track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					// Null or empty text shows no_track.
					text = getString(R.string.no_track);
				}
				setTitle(text);

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an ERROR broadcast without one leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * This reconciles the cache service's per-URL states with what the player is doing. activity
	 * must be set before execute. doInBackground reads the activity's fields off the UI thread and
	 * checks isCancelled on each item, so onStop's cancel(true) ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio332473 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {

			boolean anyChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteUnplayed = CachePolicy.isCacheEnabled();
				boolean autoDownloadQueued = CachePolicy.isAutoDownloadEnabled();

				// With no service bound nothing can be playing, so only the completion flags of
				// pinned entries are checked.
				if (activity.audioService == null) {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).completed
									&& !(deleteUnplayed && activity.isCached(uri))) {
								activity.audioCacheService.setCompleted(uri, false);
								anyChanged = true;
							}
						}
					}

				} else {
					boolean sameAsPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (sameAsPlayer) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, an empty item is used as the
						// current item. isCurrentItem is only acted on together with sameAsPlayer
						// below.
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// An item without a cache entry skips these checks but can still be
							// marked with the player's state below.
							if (activity.audioCacheService.contains(uri)) {
								// See if it is still cached, if not mark it as incomplete
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A completed entry is marked incomplete unless delete-unplayed is on
								// and the file still exists. So with delete-unplayed off, every
								// completed entry is marked.
								if (cacheItem.completed && !(deleteUnplayed && activity.isCached(uri))) {
									activity.audioCacheService.setCompleted(uri, false);
									anyChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading only when auto-download is on;
								// otherwise it stays queued.
								if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									// We have a queued download with auto-download on
									if (item.isCacheable() && !item.source.isLiveStream()) {
										// Queued downloads start without autoplay, as in the
										// "Queue a download" menu action. Live and
										// non-downloadable items are skipped.
										activity.audioCacheService.download(item.url, false, false);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!sameAsPlayer || !isCurrentItem)) {
									// The cache thinks this file is playing, but it's not
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}

							// The cache entry for the item the player is on is set to STREAMING,
							// PLAYING or PAUSED to match the service.
							if (sameAsPlayer && isCurrentItem) {
								// Set the cache file to the correct state
								if (activity.audioService.isPlaying()) {
									// STREAMING is written while the service reports isStreaming
									// and PLAYING otherwise; a stopped service writes nothing.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any entry changed and the list needs
			// redrawing.
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyChanged = (Boolean)result;
			if (!isCancelled()) {
				// doInBackground always returns a Boolean, so the unboxing here never meets null.
				if (anyChanged && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play always hands this playlist to the service first, so it takes over from any other
		// list the service held.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Commands are sent as startService intents built from the action strings the
				// service reports, not as direct calls.
				Intent intent = new Intent(audioService.getPlayAction(), null,
										   this, audioService.getClass());
				// Play sends the playlist's current index, or 0 when there is no playlist.
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", index);
				intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
										   this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
										   this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next drive the service only while it plays this list.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
										   this, audioService.getClass());
				startService(intent);
			} else {
				// When the service isn't on this list, only the list's own cursor moves, and the
				// list is redrawn.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
										   this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// MANUAL moves the list's own cursor; the redraw then shows the new current
					// row.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles on the stored setting, not on the playlist's field.
			Playlist.PlaybackMode shuffleMode = getPlaybackModeSetting();
			if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Updates both the activity's playlist and the service's, then stores the mode under
	 * PLAYLIST_MODE so getPlaybackModeSetting returns it. A null message, as from the options
	 * menu, shows no toast.
	 */
	private void setPlaybackMode(Playlist.PlaybackMode playbackMode, String successMessage) {
		if (playlist != null) {

			// Choosing SEQUENTIAL only sets the mode; an earlier shuffled order is not undone
			// here.
			playlist.playbackMode = playbackMode;

			if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
				// Redraw the rows in the new order.
				RecyclerView.Adapter adapter = recycler.getAdapter();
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

			// The service's playlist object gets the mode too, which matters when it is not the
			// activity's object.
			servicePlaylist.playbackMode = playbackMode;

			if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				boolean needToShuffle = true;
				if (playlist != null) {
					// The activity's own playlist was already shuffled above. If the service holds
					// the same list, it is left alone so it is not shuffled a second time.
					needToShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needToShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playbackMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	private void updateShuffleIcon(Playlist.PlaybackMode playbackMode) {
		// The button is looked up on every call rather than cached.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (playbackMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the current drawable and only changes the tint.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// SRC_IN paints the icon's shape in the colour and keeps its transparency.
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode directly, not through its playlist. The mode is then stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// The activity's list keeps the mode as well, so it travels with the list when it is
			// next handed to the service.
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				// OFF and ALL_TRACKS share the plain repeat icon and differ only in tint;
				// ONE_TRACK swaps to the repeat-one drawable.
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indices are ignored.
		if (itemIndex < 0) {
			return;
		}
		// A tapped row plays even if the service was on another list, because playTrack hands this
		// list to the service.
		playTrack(itemIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// No entries are added for an invalid index.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				// The group id encodes the action and the item id carries the track index.
				// onContextItemSelected decodes both, so the group numbers here must match the
				// cases there.
				contextMenu.add(6, itemIndex, Menu.NONE,
								R.string.audio_context_menu_track_info);
			} else {
				// Without an item the generic title is used, but the sound and share entries are
				// still offered for the index.
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony.
			if (canSetRingtone && hasTelephony()) {
				// Groups 1, 2 and 3 also serve as the permission request codes that
				// onRequestPermissionsResult maps back to sound types.
				contextMenu.add(1, itemIndex, Menu.NONE,
								R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				contextMenu.add(2, itemIndex, Menu.NONE,
								R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				contextMenu.add(3, itemIndex, Menu.NONE,
								R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateItemContextMenu. An id of -1 falls through to
		// the base class.
		int index = menuItem.getItemId();
		if (index != -1) {
			int menuGroup = menuItem.getGroupId();
			switch (menuGroup) {
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.source.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog
							// picks the loader from gettingTrackItem.
							gettingTrackItem = item;
							// Dialog 3 shows progress, and its onPrepareDialog starts the info
							// load.
							showDialog(3);
						}
					}
					return true;
				case 1:
					// Set as ringtone
					if (canSetRingtone) {
						if (canWriteSettings()) {
							// Write-settings access is checked first. The storage permission is
							// asked only after it, using the group number as the request code so
							// onRequestPermissionsResult can map it back.
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					return true;
				case 2:
					// Set as notification sound
					if (canSetNotification) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					return true;
				case 3:
					// Set as alarm sound
					if (canSetAlarm) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					return true;
				case 4:
					// Share
					if (canShare) {
						int errorMessageResId;
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								// Example: "Song" with artist "A" gives listening_to around "Song
								// (A)"; an item with neither title nor URL gets the app's name
								// instead.
								String body = buildShareText(item);

								if (body.length() == 0) {
									body = getString(R.string.listening_to,
											AppName.getName(this, defaultNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, body);

							} else {
								errorMessageResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessageResId,
											   Toast.LENGTH_LONG).show();
							}
						} else {
							errorMessageResId = R.string.error_no_playlist;
							Toast.makeText(this, errorMessageResId,
										   Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case 11:
					// Queue a download and play it when done
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						// Live streams and items that are not cacheable are never queued.
						if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
							if (audioCacheService != null) {
								// The last argument true asks for playback when the download
								// finishes, matching the AUTOPLAY extra sent when the cache
								// service isn't bound.
								audioCacheService.download(item.url, false, true);
							} else {
								// The cache service isn't bound, so the same request goes through
								// startService with the URL and autoplay flag as extras.
								Intent startIntent = new Intent(
										"com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								startIntent.putExtra(
										"com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);
								startIntent.putExtra(
										"com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);

								startService(startIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case 12:
					// Queue a download
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
							if (audioCacheService != null) {
								// Unlike group 11, the download is queued without autoplay, so it
								// only fills the cache.
								audioCacheService.download(item.url, false, false);
								return true;

							} else {
								Intent startIntent = new Intent(
										"com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								startIntent.putExtra(
										"com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);
								startIntent.putExtra(
										"com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);

								startService(startIntent);
								return true;
							}
						}
					}
					return true;
				case 13:
					// Cancel a download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Cancel needs the bound cache service; unlike download and delete it
							// has no startService path.
							audioCacheService.cancelDownload(item.url);
							return true;
						}
					}
					return true;
				// Groups 14 and 15 both play the chosen track through playTrack.
				case 14:
				case 15:
					// Play
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());

						// Pause and stop act only when the service holds this list and the chosen
						// row is its current one; otherwise the selection is consumed with no
						// effect.
						if (serviceMatches && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
													   this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					return true;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());

						if (serviceMatches && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
													   this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					return true;
				case 18:
					// Go to the beginning of the track
					if (audioService != null && playlist != null) {
						boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());

						boolean handled = false;

						// The current track is sought to 0 in the player and setItemIndex is
						// called with 0 on the cache; any other row only gets the cache call,
						// which needs the bound cache service.
						if (serviceMatches && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemIndex(playlist.getUrlAt(index), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemIndex(playlist.getUrlAt(index), 0);
							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						// Deleting works with or without a bound cache service; while unbound, a
						// DELETE intent carries the URL.
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item.url);
								return true;

							} else {
								Intent startIntent = new Intent(
										"com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								startIntent.putExtra(
										"com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);

								startService(startIntent);
								return true;
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The clear step of the info helpers: no task is running and no item is pending.
	 */
	void clearTrackInfo() {
		infoLoadTask = null;
		gettingTrackItem = null;
	}

	/**
	 * The prepare step of the info helpers: the info dialog opens scrolled to the top.
	 */
	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/**
	 * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
	 * views from the info fields through onPrepareDialog.
	 */
	void updateTrackInfoFields() {
	}

	/**
	 * This may be called when a background info task completes. The UI work is posted to handler,
	 * which belongs to the thread that created the activity. The task references are cleared first
	 * so a late cancel doesn't touch a finished task.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		infoLoadTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// The "getting track info" progress dialog (3) is removed before the info
					// dialog (2) is shown.
					removeDialog(3);
					String shoutcast;
					// The info is compared by reference, so only the exact object returned by
					// StreamStatus.empty() counts as having no info.
					if (info != null && info != StreamStatus.empty()) {
						// line.separator is the platform's separator, a newline on Android.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item "Radio" with song title "Tune" gives "Radio", a blank
							// line, then "Tune".
							infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						int resId;
						// online is an int flag; any non-zero value counts as online.
						if (info.online != 0) {
							resId = R.string.metadata_status_online;
						} else {
							resId = R.string.metadata_status_offline;
						}

						// This builds five lines joined by the line separator: status, current
						// and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(resId) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										   info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
						shoutcast = "";
					}
					infoExtra = shoutcast;
					// Artist, album and year are always blank from this path, so onPrepareDialog
					// hides those sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// A fresh result always opens the dialog at the top.
					trackInfoScrollY = 0;

					infoDialogShown = true;
					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a URL other than the last one that failed; a null URL is never new, and
	 * onPrepareDialog skips the stream fetch when this is false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * This overloads Activity.setTitle(CharSequence). Every call here passes a String, so this
	 * version runs. statusText is stored even when the view is missing, so the text can still be
	 * saved and restored.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Sends nothing unless the adapter has an item at this index and the service is bound.
	 * recycler must already exist, which onCreate ensures.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			// The current index is set even when the service is unbound, so the row is marked and
			// the play button later sends this index.
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(itemIndex);
		}
		if (item != null && audioService != null) {
			// Make sure the service has the current playlist
			audioService.setPlaylist(playlist);

			// Make sure the autoplay and start index for the service is OK
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
									   this, audioService.getClass());
			// TRACK_INDEX is the list index; the service starts that track of the playlist set
			// just above.
			intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// Clearing the view reference makes updateSeekBar refresh the title from the service.
			titleText = null;
			if (!serviceBound) {
				bindRequested = true;
				// This binds with the same play intent when not yet bound. bindRequested stops
				// onStart from binding a second time.
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				// Update the player UI elements
				updateSeekBar();
			}
		}
	}

	/**
	 * Shuffle and repeat start with the inactive color. updateShuffleIcon and updateRepeatIcon use
	 * the active color for whichever modes are on.
	 */
	private void applyThemeColors(int color) {
		// -1 comes from onCreate or from the swatch's bottom value and means no colour was given;
		// without a toolbar theme activeColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.resolveTheme(this, toolbarTheme);
				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme, the inactive color equals the active color. With one, it
		// becomes a contrast color against the active color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.resolveTheme(this, toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		// Transport buttons, the title and both time labels take activeColor, while shuffle and
		// repeat start inactive until their update methods run.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource as the toolbar title set in onCreate.
		return getString(R.string.Audio332473_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type, unlike the base, which returns the class's simple name.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string array resource, in the order findParent tries them.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True only when one of those names is declared in the manifest.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate sets the content view and toolbar, so the lookups below see audio_main.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio332473_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The controls layout replaces the stub in the view tree when inflated.
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking the
			// stub's id. onToolbarSwatchReady looks the controls up by R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up the player control button onClicks
		if (playButton == null) {
			// Play and pause are cached so updatePlayButtons can switch them; the other buttons
			// are only wired to onClick.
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
		View button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Look up the recycler in the UI
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The recycler must exist in audio_main. refreshList and playTrack both use it without a
		// null check.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultNameResId == -1) {
			// Looked up once; a value already set is kept.
			defaultNameResId = AppName.getDefaultNameResId(this);
		}

		// Restore the saved state
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			// The keys read here are the ones onSaveInstanceState writes, including the
			// LastBad7Html spelling.
			needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoDialogShown = needTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem getInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackItem = getInfoItem;
			// A track info lookup that was still running also counts as needing the info again.
			needTrackInfo |= getInfoItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoExtra = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			// It defaults to 0 because onSaveInstanceState stores it only while the dialog's
			// scroll view existed.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			// This restores a spin that was requested before the menu existed, so
			// onCreateOptionsMenu can start it.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistSync = false;

		// While the manager is already loading, the playlist arrives later through
		// PlaylistManagerReceiver and none is built here.
		if (!Audio332473_PlaylistManager.isLoading(this)) {
			// isExpandable looks at the track type and file arrays; an expandable list is loaded
			// or expanded by the manager, a plain one is built from resources here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio332473_track_types, R.array.Audio332473_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Ask the playlist manager for the existing expanded playlist, at most one day old
				long maxAgeMillis = 86400000L;
				if (infoDialogShown || needTrackInfo) {
					// If track info needs to be reshown, then
					// start the playlist load immediately
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Playlist is not expandable, build it from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio332473/playlist_811373_633959_332473";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio332473_track_files,
						R.array.Audio332473_track_titles,
						R.array.Audio332473_track_descriptions,
						R.array.Audio332473_track_types);
				// Modes come from the stored settings, so a rebuilt list keeps the user's shuffle
				// and repeat choice.
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.playbackMode = getPlaybackModeSetting();
				resourceBuilder.repeatMode = getRepeatModeSetting();
				resourceBuilder.ownerClass = getClass().getName();
				// On the expandable path playlist stays null until a manager broadcast delivers
				// one.
				playlist = resourceBuilder.build();

				refreshList();
			}

		} else {
			// This runs only on a fresh start. After recreation, the values restored from the
			// bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio332473_track_types,
															R.array.Audio332473_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio332473_PlaylistManager.isExpanding(this)) {
				// The manager is expanding the playlist, so show the refresh item as busy
				startRefreshSpinner();
			}
		}

		// STREAM_MUSIC makes the volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyThemeColors(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * This returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			// The kept share item always shows as an action with the share icon.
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

		// The refresh item is kept only when needRefresh is set. It is cached so the spinner can
		// be driven later.
		if (needRefresh) {
			// If there is some reason to add the refresh menu item, then add it.
			refreshItem = menu.findItem(R.id.refresh);
			// This applies a spin that was requested before the menu existed.
			if (refreshSpinning) {
				startRefreshSpinner();
			}

		} else {
			// No reason to add the refresh menu item, then remove it if it exists.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base's three-argument overload ignores its last argument and returns the support
		// library's result, which shows the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu items are checked to match the stored settings each time the menu is
		// prepared.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.PlaybackMode shuffleMode = getPlaybackModeSetting();
				if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// The shuffle branches leave result false, so the base class also receives the item.
		if (id == R.id.shuffle_mode_off) {
			setPlaybackMode(Playlist.PlaybackMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaybackMode(Playlist.PlaybackMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items need a playlist; without one they go on to the base.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
										   audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (id == R.id.goto_current_track) {
			// This item only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first so refreshList can restore it after expansion.
			savePosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.share) {
			String text = "";
			// The service's now-playing text is preferred. Without a loaded track, the playlist's
			// current item is used.
			if (audioService != null && audioService.hasTrack()) {
				// Example: now-playing text T and a shareable current item with URL u give
				// listening_to around T, then a space and u.
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a loaded track, buildShareText formats the list's current item.
				text = buildShareText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);
			result = true;
		}

		if (!result) {
			// Anything not handled above, including the toolbar's home button, goes to the base,
			// which handles Up.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The manager receives the playlist through a static setter, so it must be set before
	 * startService. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
	 * and both stop the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio332473_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This uses the same playlist id as the list built from resources in onCreate.
		builder.path = "Audio332473/playlist_811373_633959_332473";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playbackMode = getPlaybackModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerClass = getClass().getName();
		// A newly built list, not the current playlist, is put in the manager's slot before the
		// intent starts the manager.
		Audio332473_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio332473_track_files);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio332473_track_titles);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio332473_track_descriptions);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio332473_track_types);
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME",
				"Audio332473_playlist.json");
		// The expanded list is then written to the same JSON file that startPlaylistLoad reads.
		intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner starts after the request is sent; if the menu is not built yet the request
		// is only remembered.
		startRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 come from ensureStoragePermission. An empty grantResults, which happens when
	 * the request is interrupted, is treated as a denial. The pending values are cleared for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex, stored by ensureStoragePermission, names the track; a
					// denial only clears the pending values.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 comes from requestWriteSettings. resultCode is not used; the outcome is read back
	 * with canWriteSettings, and on success the storage step continues with the saved track.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both pending values must still be set; a request cleared meanwhile does
					// nothing.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						// ensureStoragePermission stores the values again and may prompt for
						// storage next.
						ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The base still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onUserLeaveHint() {
		// Empty on purpose
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause, and refreshList restores it.
		savePosition();
		retaining = false;
	}

	/**
	 * Binds unless already bound or a bind is pending. Receivers are registered once per start and
	 * removed in onStop. Until the service connects, updateSeekBar leaves the bar disabled.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this,
									   AudioService.class);
			intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; bindRequested was set
			// first, so playTrack will not bind a second time.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only while null, and onStop sets it back to null, so one
		// registration exists per start.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whatever service reference is already held; onServiceConnected refreshes the bar
		// again when the connection arrives.
		updateSeekBar();
	}

	/**
	 * The playlist is saved unless the manager is busy. Then cache sync is cancelled, the service
	 * is unbound, and the receivers are removed. The released view references are looked up again
	 * on later use.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio332473_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// The unbind also runs when only a bind was requested, which drops a connection still
			// pending.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release the view references
		titleText = null;
		seekBar = null;

		// The spinner is collapsed and refreshSpinning cleared, so a spin does not outlast a stop;
		// onRestart may start expansion again.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		gettingTrackItem = null;

		// This is the only place the service reference is dropped.
		audioService = null;
	}

	/**
	 * For expandable playlists, expansion is rerun if the last status was EXPANDED. A saved file
	 * at most one day old is reloaded if it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio332473_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Rerunning expansion restarts the spinner and writes the file again.
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it is at most one day old
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * These keys must match the ones read in onCreate. The scroll offset is refreshed only while
	 * the info dialog and its scroll view exist; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			// Only a non-null item is stored, so onCreate's getParcelable returns null when no
			// fetch was running.
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", infoDialogShown);
		if (infoDialogShown) {
			if (infoDialogView != null) {
				View view = infoDialogView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoExtra);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// State is restored in onCreate from the same bundle; nothing extra happens here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress. infoDialogView is kept for
	 * onPrepareDialog and for saving the scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result;
		switch (dialogId) {
			case 2:
				// Track info
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The activity creates this dialog once and caches it; later showDialog(2) calls
				// reuse it and onPrepareDialog refills it.
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Both dismissing and cancelling clear the flag, so the dialog
								// isn't reshown after recreation.
								infoDialogShown = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								infoDialogShown = false;
							}
						})
						.create();
				break;
			case 3:
				// Getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface progressDialog) {
						// Cancelling stops the load and removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				result = dialog;
				break;

			default:
				return super.onCreateDialog(dialogId);
		}
		return result;
	}

	/**
	 * A white top color is ignored and the controls keep their background. The bottom color is
	 * always applied, and white takes the theme path.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTopColor, int swatchBottomColor) {
		// From onPostCreate the top value is the theme's colorPrimary and the bottom is -1.
		if (swatchTopColor != Color.WHITE) {
			toolbarColor = swatchTopColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// With -1 from onPostCreate this recomputes the theme colours that onCreate already
		// applied.
		applyThemeColors(swatchBottomColor);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each section's heading, divider and text are shown or hidden together, depending on
		// whether its text is empty.
		if (dialogId == 2) {

			// The dialog is filled only while infoDialogShown is set; showTrackInfo and the info
			// helpers set it before showDialog(2).
			if (infoDialogShown && infoDialogView != null) {
				// Populate the dialog with the text info about the track
				TextView text = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (text != null) {
					String title;
					if (infoTitle == null || infoTitle.length() == 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = infoTitle;
					}
					text.setText(title);
				}

				// Artist

				View heading = infoDialogView.findViewById(R.id.artist_heading);
				View line = infoDialogView.findViewById(R.id.artist_line);
				text = (TextView)infoDialogView.findViewById(R.id.artist_text);

				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album

				heading = infoDialogView.findViewById(R.id.album_heading);
				line = infoDialogView.findViewById(R.id.album_line);
				text = (TextView)infoDialogView.findViewById(R.id.album_text);

				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Year

				heading = infoDialogView.findViewById(R.id.year_heading);
				line = infoDialogView.findViewById(R.id.year_line);
				text = (TextView)infoDialogView.findViewById(R.id.year_text);

				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast info

				heading = infoDialogView.findViewById(R.id.shoutcast_heading);
				line = infoDialogView.findViewById(R.id.shoutcast_line);
				text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

				if (infoExtra != null && infoExtra.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoExtra);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description

				heading = infoDialogView.findViewById(R.id.description_heading);
				line = infoDialogView.findViewById(R.id.description_line);
				text = (TextView)infoDialogView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved scroll is reapplied only inside the description branch, since
						// the cached dialog otherwise keeps its scroll view where it was.
						final ScrollView scroll = (ScrollView)infoDialogView.findViewById(
								R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has been laid out.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Each showing of dialog 3 starts a load for gettingTrackItem.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				// item.source is read without a null check; live items go to the stream status
				// page, all others to a metadata reader.
				if (item.source.isLiveStream()) {
					// A live item is fetched only when its URL isn't lastBadHtml. Otherwise the
					// dialog shows the empty info.
					if (isNewHtml(item.url)) {
						gettingTrackItem = item;

						Audio332473_TrackInfoDownloadListener onComplete = new Audio332473_TrackInfoDownloadListener(this, item);
						StreamStatusTask task = new StreamStatusTask(onComplete);
						infoLoadTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					// A URL that failed before skips the network; the empty status gives a dialog
					// with only title and description.
					showTrackInfo(item, StreamStatus.empty());
					return;
				}

				gettingTrackItem = item;

				// Callback for completion of the info retrieval task
				Audio332473_MetadataTrackCallback onComplete = new Audio332473_MetadataTrackCallback(this, item);

				// AssetManager.openFd throws an IOException for an asset stored compressed, which
				// takes the fallback path below.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(onComplete);
					infoLoadTask = task;
					try {
						String fileName = item.url;
						String folder = playlist.folder;
						// Example: folder "audio" and URL "a.mp3" open the asset "audio/a.mp3".
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						// AssetInfoTask owns the descriptor from here and closes it after reading.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoLoadTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							// Posted, so the fallback runs after onPrepareDialog has returned.
							handler.post(new Audio332473_FallbackTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				FileInfoTask task = new FileInfoTask(onComplete);
				infoLoadTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// We had a null item, but still need to dismiss the dialog that is showing
			if (handler != null) {
				handler.post(new Audio332473_UnableToGetTrackInfoRunnable(this));
			}
		}
	}
}
