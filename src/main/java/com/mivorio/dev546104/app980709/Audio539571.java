/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and an AudioCacheService for downloads. onStart binds both services and registers local
 * receivers for player state, ringtone results and playlist manager events, and onStop undoes all
 * of it. Playback commands go out as intents carrying the service's own action strings, and the
 * seek bar, play/pause buttons and title follow the player through broadcasts and a one-second
 * polling runnable. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio539571_PlaylistManager, whose result broadcasts swap it in and merge it with
 * the player's list. Shuffle and repeat modes are stored in SharedPreferences and pushed to both
 * the local and the service playlist. Row context menus set ringtones through a write-settings and
 * storage-permission chain, share, manage downloads and open a track info dialog filled by
 * background tasks.
 */
package com.mivorio.dev546104.app980709;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev546104.app980709.Playlist.AdvanceReason;
import com.mivorio.dev546104.app980709.Playlist.PlaylistSource;
import com.mivorio.dev546104.app980709.Playlist.RepeatMode;
import com.mivorio.dev546104.app980709.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener. refreshPlaylistView passes `this` for these roles when it creates the
 * PlaylistAdapter, so row taps arrive in onRowClick and long presses in onCreateRowContextMenu.
 */
public class Audio539571 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

		/**
		 * Static, so a single helper is shared by every instance of this activity; it is used only
		 * by isParentReachable, with the key "material".
		 */
		private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();

	private static boolean enabledFlag = true;
	/**
	 * Both colours start as the same translucent white and are replaced in applyThemeColors. The
	 * shuffle and repeat indicators use accentColor when their mode is off and defaultColor when
	 * it is on.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the share
	 * fallback text uses it to name the app.
	 */
	int appNameId = -1;
	
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found.
     * Comparing it with the no_track string decides whether a later update may overwrite or clear
     * the title, so an error message stays visible. It is also saved and restored with the
     * instance state.
     */
    private String statusText;
	/**
	 * Holds a request code (REQUEST_SET_RINGTONE, _NOTIFICATION or _ALARM), not a RingtoneManager
	 * type, together with the row index. Both survive the trip through the system settings screen
	 * or a permission dialog, and -1 in either means nothing is pending; every deny, cancel or
	 * completion path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType prefsType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the same toast
	 * instead of creating another one.
	 */
	private Toast toast = null;

	// UI updates are posted on this Handler
	private final Handler handler = new Handler();

	// Playlist shown by this activity
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy. While it is null, the
	 * play, pause and stop controls do nothing and most other paths skip their service work.
	 */
	private AudioService audioService;
	private CacheRequest cacheItem;
	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound only after
	 * onServiceConnected. Together they stop onStart from binding twice and tell onStop whether
	 * there is anything to unbind. cacheBound tracks the cache connection separately.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheBound;

	/**
	 * These flags gate both the context menu entries and their handlers; shareActionVisible
	 * decides whether the share item is pinned to the toolbar or removed from it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;

	/**
	 * layoutManager is also used to save and restore the first fully visible row across pauses and
	 * reloads.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and dropped in onStop; the task reads several fields of this activity from a
	 * background thread.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the track resource arrays need expansion by the playlist manager. It decides
	 * between loading and building the list directly in onCreate, whether onStop saves the list
	 * and whether onRestart reloads it, and it survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and -1 means none. Each
	 * request is consumed once, in onServiceConnected or refreshPlaylistView; autoPlayTrack takes
	 * priority over autoPlayPending, which starts row 0 instead.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private ImageButton playButton;

	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean progressAction;

	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable and
	 * restored from the saved state.
	 */
	private boolean needRefreshAction;

	private int toolbarColor;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Loads an ad into the same contentAdLayout container that onCreate also fills directly.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info fetch and drops the pending item and the service reference
	 * before the superclass tears down; anything that later checks audioService in this instance
	 * sees null.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539571_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Exactly one of play and pause is visible at a time. Pause shows only when the player is
	 * playing and its list is this activity's list, so if another screen's playlist is playing,
	 * this screen still shows play. Both buttons are looked up lazily because onCreate may not
	 * have found them.
	 */
	private void updatePlayPauseButtons(boolean playerIsNowPlaying) {
		// Setting Play/Pause buttons visible state. The pause button is shown
		// only while this activity's playlist is the one playing.
		boolean showPause = playerIsNowPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when both the service and the local playlist exist and Playlist.isSamePlaylist
	 * matches them. Broadcast handling, the seek bar and the prev/next routing all depend on this
	 * check.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Empty body: the superclass handling of this hint is not run for this activity.
	 */
	@Override
    protected void onUserLeaveHint() { }

	/**
	 * Runs after the system write-settings screen closes. resultCode is not used; the permission
	 * is checked again directly. If it is now granted, the saved request continues to the
	 * storage-permission step; if not, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestStoragePermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Dispatches on the view id of the control pressed. A null view or an unbound service makes
	 * play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View control) {
		if (control == null)
			return;

		int id = control.getId();

		if (id == R.id.play) {
			if (audioService == null)
				return;
			// Before each play the service gets this activity's playlist and its error counter is
			// reset. It then starts at the playlist's current row, or 0 without a playlist, with
			// player type 0.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", startTrackIndex);
			intent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
			startService(intent);
    		analyticsEventName();
    		getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle; the toast text confirms the new mode.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, showing a
			// toast for each step.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	// Plays the tapped playlist row
	@Override
	public void onRowClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index moves first so the adapter can highlight the row even if nothing
	 * plays. The method returns early when the adapter has no item at the index or the service is
	 * not bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter
				.getItem(trackIndex) : null;
		if (trackItem == null || audioService == null)
			return;
		// The service adopts this playlist and autoplay is switched off before the PLAY intent
		// carries the chosen index; the index is not range-checked here beyond the adapter lookup.
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// The cached title view is dropped so the next setTrackTitle looks it up again.
		trackTitleView = null;
		
		// If the service is not bound yet, binding with the PLAY intent lets onServiceConnected
		// refresh the controls once it arrives; otherwise the controls are refreshed now.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarAndControls();
		}
	}

	
	// Builds the context menu for a playlist row
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		// The row position becomes the menu item id and the action becomes the group id, so
		// onContextItemSelected can recover both from the chosen item. Invalid rows produce no
		// entries.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry appears only on devices with telephony; notification and alarm entries
		// do not depend on it.
		if (ringtoneAllowed && isCellularPhone()) {
			menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_GROUP_SET_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}

		// A downloadable track's entries follow its cache state; the playback entries follow the
		// player while it plays or pauses this track.
		if (trackItem == null || !trackItem.isDownloadable() || audioCacheService == null)
			return;
		// Download entries follow the cache state. A queued or downloading track offers cancel, a
		// pinned one offers play and delete, and any other non-live track offers download and
		// download-and-play.
		CacheItem cached = audioCacheService.getItem(trackItem.uri);
		if (cached.state == CacheItem.DownloadState.QUEUED
				|| cached.state == CacheItem.DownloadState.DOWNLOADING) {
			menu.add(MENU_GROUP_DOWNLOAD_CANCEL, position, 0,
					R.string.audio_context_menu_cancel_download);
		} else if (cached.pinned) {
			menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(MENU_GROUP_DOWNLOAD_REMOVE, position, 0,
					R.string.audio_context_menu_delete_download);
		} else if (!trackItem.type.isLiveStream()) {
			menu.add(MENU_GROUP_DOWNLOAD_REFRESH, position, 0,
					R.string.audio_context_menu_download);
			menu.add(MENU_GROUP_DOWNLOAD, position, 0,
					R.string.audio_context_menu_download_and_play);
		}
		// Player entries appear only for the current row of the playlist the service holds, and
		// only while the player is not stopped; pause additionally requires that it is playing.
		if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position) && !audioService.isStopped()) {
			if (audioService.isPlaying())
				menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(MENU_GROUP_PLAY_NEXT, position, 0, R.string.audio_context_menu_restart);
		}
	}

	/**
	 * Each value identifies one context action through the menu group id; onContextItemSelected
	 * switches on these, so they must stay distinct from each other.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_REMOTE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_PLAY_NEXT = 18;

	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_REFRESH = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_DOWNLOAD_REMOVE = 19;

	// Request codes for setting a ringtone, notification or alarm sound
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes double as pendingRingtoneType values and as permission request codes;
	 * REQUEST_WRITE_SETTINGS identifies the result of the system settings screen.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// The item id holds the row position set in onCreateRowContextMenu; NO_POSITION is passed
		// straight to the superclass.
		if (position == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Stores the item, then shows the progress dialog; onPrepareDialog for that dialog id
		// starts the fetch that later opens the info dialog.
		case MENU_GROUP_TRACK_INFO: {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
				}
			}
			break;
		}
		// The ringtone, notification and alarm entries share one chain. If system settings are
		// already writable, the flow goes on to the storage permission; otherwise the user is
		// first asked to grant write-settings access.
		case MENU_GROUP_SET_RINGTONE:
			if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_SET_RINGTONE, position);
                    }
            }
			break;
		case MENU_GROUP_SET_NOTIFICATION:
			if (notificationAllowed) {
			        if (canWriteSettings()) {
			            requestStoragePermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_SET_NOTIFICATION, position);
                    }
			}
			break;
		case MENU_GROUP_SET_ALARM:
			if (alarmAllowed) {
			        if (canWriteSettings()) {
			            requestStoragePermissionAndSetRingtone(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_SET_ALARM, position);
                    }
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// If the built text comes back empty, a generic "listening to" line naming
						// the app is shared instead.
						String text = buildNowPlayingText(trackItem);
						if (text.length() == 0)
							text = getString(
									R.string.listening_to,
									AppInfo.getAppName(this,
											appNameId));
	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_REMOTE:
			playTrack(position);
    		analyticsEventName();
    		getActivityTitleForAnalytics();
			break;
		// Download-and-play wraps a PLAY intent for AudioService in a PendingIntent and hands it
		// to the cache service, which can fire it once the file is ready. The intent carries the
		// row index, the playlist id, the manager prefix, the title when present and a second
		// PendingIntent that reloads the saved playlist file.
		case MENU_GROUP_DOWNLOAD: {
			if (playlist == null)
				break;
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
				// PendingIntents that differ only in extras match an existing one, so a fresh
				// IdGenerator request code keeps each download's play request and load request
				// separate.
				int pendingItemRequestId = IdGenerator.nextId();
				Playlist downloadPlaylist = playlist;
				String title = trackItem.title;
				final Intent playRequest = new Intent("com.mivorio.dev546104.app980709.audio.action.PLAY", null,
						this, AudioService.class);
				playRequest.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", position);
				playRequest.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
				if (downloadPlaylist != null)
					playRequest.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_ID", downloadPlaylist.id);
				playRequest.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_MANAGER_PREFIX",
						Audio539571_PlaylistManager.getPackagePrefix());
				if (title != null && !title.isEmpty())
					playRequest.putExtra("com.mivorio.dev546104.app980709.extra.TITLE", title);
				Intent loadIntent = Audio539571_PlaylistManager.createLoadIntent(this, "Audio539571_playlist.json");
				playRequest.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
				PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingItemRequestId, playRequest, 0);

				if (autoPlayIntent == null) {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					break;
				}
				// With a bound cache service the download is requested directly; otherwise a
				// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
				if (audioCacheService != null) {
					audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
				} else {
					Intent service = new Intent(
							"com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					service.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", trackItem.uri);
					service.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", true);
					service.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(service);
				}
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		// Download-only mirrors download-and-play, but with AUTOPLAY false and no play request.
		case MENU_GROUP_DOWNLOAD_REFRESH: {
			if (playlist == null)
				break;
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
				if (audioCacheService == null) {
					Intent service = new Intent(
							"com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					service.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", trackItem.uri);
					service.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false);
					startService(service);
					break;
				}
				audioCacheService.downloadFile(trackItem.uri);
			}
			break;
		}
		case MENU_GROUP_DOWNLOAD_CANCEL: {
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			if (playlist == null || audioCacheService == null)
				break;
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem == null)
				break;
			audioCacheService.cancelDownload(trackItem.uri);
			break;
		}
		case MENU_GROUP_DOWNLOAD_REMOVE: {
			if (playlist == null)
				break;
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem == null)
				break;
			// Without a bound cache service, deletion goes through a DELETE intent to
			// AudioCacheService instead.
			if (audioCacheService == null) {
				Intent service = new Intent(
						"com.mivorio.dev546104.app980709.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				service.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", trackItem.uri);
				startService(service);
				break;
			}
			audioCacheService.deleteCache(trackItem.uri);
			break;
		}
		case MENU_GROUP_PAUSE: {
			// The row is checked again because the player may have moved on between opening the
			// menu and choosing the entry; stop below repeats the same check.
			if (audioService == null || playlist == null)
				break;
			if (!playlist.isSamePlaylist(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(position))
				break;
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
			break;
		}
		case MENU_GROUP_STOP: {
			if (audioService == null || playlist == null)
				break;
			if (!playlist.isSamePlaylist(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(position))
				break;
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
			break;
		}
		// Restart: when the row is the player's current track, playback seeks to 0 and the cached
		// progress is reset. Any other row only has its cached progress reset, which needs the
		// cache service. The list is redrawn only if one of these happened.
		case MENU_GROUP_PLAY_NEXT: {
			boolean doUpdate = false;
			if (audioService == null || playlist == null)
				break;
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);

				if (audioCacheService != null)
					audioCacheService.setProgress(playlist
							.getUri(position), 0);
				doUpdate = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist
						.getUri(position), 0);
				doUpdate = true;
			}

			if (doUpdate) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Records the request, then takes one of three paths. If storage permission is already
	 * granted, the sound is set at once and the request cleared. If a rationale should be shown, a
	 * confirm dialog asks first. Otherwise the permission is requested directly. The last two
	 * paths finish in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested once
				// the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field is used as the request code; it still equals
								// requestCode because the method stored it at the top.
								ActivityCompat.requestPermissions(
										Audio539571.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Translates the request code into the RingtoneManager type, e.g.
			// REQUEST_SET_NOTIFICATION (2) becomes TYPE_NOTIFICATION.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only the first grant result is checked, because a single permission is requested. An empty
	 * result array, as delivered when the request is interrupted, counts as denied. The pending
	 * request is cleared for every request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Records the request, then, after confirmation, opens the system screen that lets this
     * package write system settings. The answer returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app980709"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * One listener serves both buttons and tells them apart by `which`; dismissing with back or
	 * outside taps reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop through the field below.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR".equals(action)) {
			}
    	}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid row, a track that is not
	 * a live stream and, for ringtones only, telephony. Each failure shows its own toast. The work
	 * is then handed to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist
				.getItem(trackIndex) : null;
		if (trackItem == null) {
			Toast.makeText(
					this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!isCellularPhone()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	// Whether the device has telephony; without it a ringtone can't be used
	private boolean isCellularPhone() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
		// without telephony, returns false.
		TelephonyManager phone = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (phone == null)
			return true;
		return (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Checks for mounted external storage
	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state passes; read-only or removed storage counts as unmounted.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Shows the spinner in the refresh item if the menu exists; otherwise progressAction keeps the
	 * request until onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressAction = false;
		} else {
			progressAction = true;
		}
	}

    /**
     * Clears the spinner and any remembered request, with or without a menu.
     */
    private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressAction = false;
	}

	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu and decides which items stay.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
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

		// refreshItem is looked up again on every menu creation, and a spinner requested before
		// this point is applied now.
		if (needRefreshAction) {
			// Item is reused between menu update calls
			refreshItem = menu.findItem(R.id.refresh);
			if (progressAction)
			    showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to MivorioActivity's three-argument overload with this inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			// Runs each time the menu opens, checking the submenu entry that matches the current
			// shuffle and repeat modes; the "off" entries are the defaults.
			MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleItem != null) {
					SubMenu shuffleMenu = shuffleItem.getSubMenu();
					if (shuffleMenu != null) {
							int defaultMenuItem = R.id.shuffle_mode_off;
							switch (getShuffleMode()) {
							case SHUFFLE:
									defaultMenuItem = R.id.shuffle_mode_on;
									break;
							case SEQUENTIAL:
									defaultMenuItem = R.id.shuffle_mode_off;
									break;
							}
							MenuItem item = shuffleMenu.findItem(defaultMenuItem);
							if (item != null)
									item.setChecked(true);
					}
			}
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) {
					SubMenu repeatMenu = repeatItem.getSubMenu();
					if (repeatMenu != null) {
							int defaultMenuItem = R.id.repeat_mode_off;
							switch (getRepeatMode()) {
							case OFF:
									defaultMenuItem = R.id.repeat_mode_off;
									break;
							case ALL_TRACKS:
									defaultMenuItem = R.id.repeat_mode_all;
									break;
							case ONE_TRACK:
									defaultMenuItem = R.id.repeat_mode_single;
									break;
							}
							MenuItem item = repeatMenu.findItem(defaultMenuItem);
							if (item != null)
									item.setChecked(true);
					}
			}

			return super.onPrepareOptionsMenu(menu);
	}

	// Menu event handler for ActionBar item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// handled tells the superclass whether the item was consumed; items left unhandled
			// fall through to super.onOptionsItemSelected.
			boolean handled = false;

			switch (item.getItemId()) {
			case R.id.share:
					String text = "";
					if (audioService != null && audioService.hasTrack()) {
							String track = audioService.getNowPlayingText();
							if (track != null
											&& track.length() > 0
											&& !track.equals(getString(R.string.no_track))) {
									text = getString(R.string.listening_to, track);
							}
							AudioItem currentTrack = audioService.getCurrentItem();
							if (currentTrack != null
											&& currentTrack.isUrl()) {
									if (text.length() > 0)
											text += " ";
									text += currentTrack.uri;
							}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
							AudioItem currentTrack = playlist.getCurrentItem();
							text = buildNowPlayingText(currentTrack);
					}
					if (text.length() == 0)
							text = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
					handled = true;
					break;
			case R.id.goto_current_track:
					Toast.makeText(
									this,
									R.string.no_current_track,
									Toast.LENGTH_LONG).show();
					handled = true;
					break;
			// The scroll position is saved before expansion so restoreListPosition can return to
			// it when the expanded list arrives.
			case R.id.refresh:
					saveListPosition();
					expandPlaylist();
					handled = true;
			    analyticsEventName();
			    getActivityTitleForAnalytics();
					break;
			case R.id.stop:
					if (audioService != null) {
							Intent stopIntent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
							startService(stopIntent);
					}
					handled = true;
					break;
			// These two shuffle cases leave handled false, so the superclass also sees these
			// items.
			case R.id.shuffle_mode_on:
					setShuffleMode(ShuffleMode.SHUFFLE, null);
					break;
			case R.id.shuffle_mode_off:
					setShuffleMode(ShuffleMode.SEQUENTIAL, null);
					break;
			case R.id.repeat_mode_off:
					if (playlist != null) {
							setRepeatMode(RepeatMode.OFF, null);
							handled = true;
					}
					break;
			case R.id.repeat_mode_all:
					if (playlist != null) {
							setRepeatMode(RepeatMode.ALL_TRACKS, null);
							handled = true;
					}
					break;
			case R.id.repeat_mode_single:
					if (playlist != null) {
							setRepeatMode(RepeatMode.ONE_TRACK, null);
							handled = true;
					}
					break;
			}
			return handled || super.onOptionsItemSelected(item);
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		// Connects the bound service to the activity. The service comes from the binder's
		// serviceReference, and its get() result is checked for null below. The controls refresh
		// at once, and the time display starts blinking if this playlist is paused.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBarAndControls();
			if (audioService != null) {
				if (isPlayingPlaylist() && audioService
						.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// An empty player gets this activity's playlist. If the player already holds the
				// same list, its instance replaces the local one so current index and shuffle
				// order stay in step, and the adapter is pointed at it.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(activePlaylist)) {
					// Active playlist and media index override local
					playlist = activePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(activePlaylist);
				}
				// A pending autoplay request is consumed here, with a specific track taking
				// priority over row 0; both flags are cleared so a later reconnect does not
				// restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// The indicators are refreshed last because the mode getters may fall back to the
			// newly connected service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The shared "audio_cache.dat" entries are merged in before the activity-specific cache
		// file is made current.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCurrentCache("Audio539571_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheItem = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles player broadcasts for this activity. Every broadcast is ignored unless this
		 * activity's playlist is the one playing, so another screen's playback leaves these
		 * controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
	
				// The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for a
				// missing or unknown value.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTrackTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// The seek bar is looked up again because onStop drops it. The title is blanked
				// only when it shows something other than "no track".
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTrackTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// The refresh also restarts the one-second position polling while playing.
					updateSeekBarAndControls();
					updatePlayPauseButtons(true);
					stopTrackTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null)
						blinkHelper.start();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev546104.app980709.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes "no track".
				String trackText = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.NOW_PLAYING_TEXT");
				if (trackText == null || trackText.length() == 0)
					trackText = getString(R.string.no_track);
				// Clear the text once playback has stopped and a message is shown
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					trackText = "";
				setTrackTitle(trackText);
			} else if ("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app980709.broadcast.ERROR".equals(action)) {
				// The error is shown as the title. Because statusText then no longer equals "no
				// track", updateSeekBarAndControls will not overwrite it.
				final String error = intent
						.getStringExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible; stopTrackTitleBlink
	 * stops the helper and forces the view visible again.
	 */
	private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null)
				return;
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	// Update seekbar with player position until playback has stopped
	private Runnable progressUpdater = new Runnable() {
		// Copies the player position into the seek bar and time label. It then schedules itself
		// again one second later through the seek bar, but only while the player is playing. It
		// ends when the service or the seek bar is gone, as after onStop. A position of -1 shows
		// "0:00".
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (!audioService.isPlaying())
				return;
			seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	// Coordinating audio player with seekbar
	private SeekBar seekBar;
	/**
	 * The time and title views are found lazily by their setters; onStop clears the title view and
	 * the seek bar so they are found again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	private int displayRotation = -1;

	/**
	 * Forcing the time view visible keeps it from staying hidden if the blink stops in its off
	 * phase.
	 */
	private void stopTrackTitleBlink() {
			if (blinkHelper == null || currentTimeView == null)
					return;
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Re-finds the seek bar on every call. When this playlist is playing, it sets max to the
	 * duration, sets position and times, sets the title only if none or "no track" is shown,
	 * starts polling if playing and installs a listener that forwards user drags. Otherwise it
	 * disables and zeroes everything and shows "no track".
	 */
	private void updateSeekBarAndControls() {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar == null)
					return;

			if (audioService != null && isPlayingPlaylist()) {
					seekBar.setEnabled(true);
					if (!audioService.hasTrack()) {
							seekBar.setProgress(0);
					} else {
							seekBar.setMax(audioService.getDuration());
							if (trackTitleView == null || statusText == null ||
											statusText.equals(getString(R.string.no_track))) {
									setTrackTitle(audioService.getNowPlayingText());
							}

							int position = audioService.getCurrentPosition();
							String timeText;
							if (position != -1) {
									seekBar.setProgress(position);
									timeText = TimeFormatter.format(position);
							} else {
									seekBar.setProgress(0);
									timeText = "0:00";
							}
							setCurrentTime(timeText);
							position = audioService.getDuration();
							setTotalTime(position != -1 ? TimeFormatter.format(position)
											: "0:00");
							if (audioService.isPlaying())
									seekBar.postDelayed(progressUpdater, 1000);
					}
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBarObj, int progress,
																						boolean fromUser) {
									// Only user drags are forwarded, and only while this playlist
									// is still playing; the time label follows the drag either
									// way.
									if (!fromUser || audioService == null)
											return;
									if (isPlayingPlaylist()) {
											audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBarObj) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBarObj) {
							}
					});
					updatePlayPauseButtons(audioService.isPlaying());
			} else {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopTrackTitleBlink();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
							adapter.notifyDataSetChanged();
			}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Because the stored value defaults to OFF's name, the playlist and service fallbacks
		// apply only when getPrefs returns null; getShuffleMode below works the same way with
		// SEQUENTIAL.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; the list
		// position uses the activity's own getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible or the list is empty. It
	 * also stores the playback state name and current track, and commit writes synchronously.
	 * restoreListPosition reads back only listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored preference
	 * in that order. The toast appears only for a non-empty text, so menu selections, which pass
	 * null, stay silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * RepeatMode.valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private void setShuffleMode(ShuffleMode shuffleMode,
			String toastText) {
		// Choosing SHUFFLE reshuffles the local playlist each time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is reshuffled unless Playlist.sharesShuffleOrder reports that it
			// shares its order with the local playlist.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist == null || !serviceList.sharesShuffleOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// OFF shows the repeat icon in accentColor, ONE_TRACK shows the repeat-one icon in
		// defaultColor, and ALL_TRACKS shows the repeat icon in defaultColor; a missing indicator
		// view is skipped.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null)
			return;

		int id;
		Resources ressources = getResources();
		int color = 0;
		switch (repeatMode) {
		case OFF:
			id = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			color = accentColor;
			break;
		case ONE_TRACK:
			id = R.drawable.ic_repeat_one_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			color = defaultColor;
			break;
		case ALL_TRACKS:
			id = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = defaultColor;
			break;
		default:
			id = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			color = accentColor;
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SEQUENTIAL sets the shuffle icon in accentColor; SHUFFLE keeps the current drawable and
		// only switches to defaultColor.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null)
			return;

		int id;
		Resources ressources = getResources();
		int color = 0;
		switch (shuffleMode) {
		case SEQUENTIAL:
			id = R.drawable.ic_shuffle_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			color = accentColor;
			break;
		case SHUFFLE:
			color = defaultColor;
			break;
		default:
			id = R.drawable.ic_shuffle_black_24dp;
			indicator.setImageDrawable(ressources.getDrawable(id));
			color = accentColor;
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private boolean canWriteSettings() {
	    // Below API 23 (M) the system-settings permission has no runtime check, so true is
	    // returned there.
	    return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons still see the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
		 * playlist, NOT_LOADED starts an expansion and an ERROR_EXPANDING status hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the player's list with
				// the old local one; true also when the player has no list.
				boolean matchesPlayer = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap because the getters can fall back to the
				// playlist field, and they are reapplied to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerList = Audio539571_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// After the merge, the view shows the new list and the indicators refresh.
					// LOADED also writes the list back and resyncs the controls, so a paused track
					// resumes blinking.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (matchesPlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBarAndControls();
					if (audioService != null) {
						if (isPlayingPlaylist() && audioService
								.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the list is rebuilt by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesPlayer = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerList = Audio539571_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (matchesPlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws if the STATUS extra is not a known name; a missing
				// extra is skipped.
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}

				}
			}
		}
	}

	/**
	 * Registers a new list built from the expander under a fixed key with the current modes as the
	 * manager's current playlist. It then asks the manager to expand it from the four track
	 * resource arrays and save it to the JSON file. The spinner is shown until PLAYLIST_EXPANDED
	 * or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio539571_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio539571/playlist_6";
		expander.source = PlaylistSource.AUTOMATIC;
		// Maintain selected shuffle mode
		expander.shuffleMode = getShuffleMode();
		// Maintain selected repeat mode
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio539571_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539571_track_files);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539571_track_titles);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539571_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539571_track_types);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539571_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		// The playlist travels to the manager through setCurrentPlaylist rather than through the
		// intent, which carries only the file name.
		Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.action.SAVE",
			null, this, Audio539571_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539571_playlist.json");
		Audio539571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

  private void schedulePlaylistLoad(final long ageLimitMills) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; MAX_AGE_MILLISECS bounds
    // how old the saved file may be.
    Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.action.LOAD",
        null, this, Audio539571_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539571_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMills);
    startService(intent);
  }

	/**
	 * Hands a newly built list to the player while keeping the player's current track selected in
	 * it. Nothing happens without a service or a list, and a player holding a different playlist
	 * keeps it.
	 */
	private void mergePlaylist(Playlist matchingPlaylist) {
		if (audioService == null || matchingPlaylist == null)
			return;
		Playlist playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null) {
			Playlist.logState();
			if (!playerPlaylist.isIdentical(playlist)) {
				if (!playerPlaylist.isSamePlaylist(matchingPlaylist))
					return;
				// The player's index is kept if its item is still the player's current item.
				// Otherwise the current item is searched by identity, then by URI. E.g. if the
				// item at index 3 is no longer the playing track X and X sits at 5 in the new
				// list, index 5 becomes current. An index of -1 is not applied.
				int incumbentStartIndex = playerPlaylist.getCurrentIndex();
				if (incumbentStartIndex == -1
						|| !AudioItem.isSame(playerPlaylist
								.getItem(incumbentStartIndex), audioService
								.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						incumbentStartIndex = matchingPlaylist.indexOf(currentItem);
						if (incumbentStartIndex == -1) {
							incumbentStartIndex = matchingPlaylist
									.indexOfUri(currentItem.uri);
						}
					} else {
						incumbentStartIndex = -1;
					}
				}
				if (matchingPlaylist.isValidIndex(incumbentStartIndex))
					matchingPlaylist.setCurrentIndex(incumbentStartIndex);
			}
			// The new list takes over the player's playback state, then the service adopts it and
			// its error counter restarts.
			matchingPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(matchingPlaylist);
		audioService.errorCount = 0;
	}

	private static String analyticsEventName() {
	    // Returns "audio_event".
	    return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Creates the adapter the first time and later only swaps its list. Auto-play then starts only
	 * while the player is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		// Returns early when the view is missing; the scroll position is restored after every
		// adapter update.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio539571));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist == null || audioService == null)
			return;
		boolean matches;
		// E.g. launched with AutoPlayTrack 2 while the player is stopped, row 2 starts. If the
		// player is paused on this same list, nothing starts, but the request is still cleared.
		if (autoPlayTrack >= 0) {
			matches = playlist
					.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matches))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			matches = playlist
					.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matches))
				playTrack(0);
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private boolean isCachedFile(String path) {
		// Null or empty paths are never cached; otherwise the cache service maps the path and the
		// file's existence decides.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

  // Brings the cache states of the playlist items in line with the player and the cached files
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute, since every step dereferences it.
     */
    Audio539571 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Prefetch WiFi and Cache preferences
        boolean wifiAllowed = CachePreferences.isCacheEnabled();
        boolean cacheEnabled = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isActivePlaylist = activity.playlist
              .isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isActivePlaylist ? activity.audioService
              .getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          AUDIO: for (int i = 0; i < count; i++) {
            if (isCancelled())
              break AUDIO;
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue AUDIO;
            String url = item.uri;
            boolean currentTrack = item.matches(currentItem);

            // A pinned entry whose file is missing loses its downloaded mark. A DOWNLOADED entry
            // is confirmed if its file exists and reset to NONE if not.
            if (activity.audioCacheService.contains(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // Restore state of pinned items
              if (cacheItem.pinned) {
                boolean cached = wifiAllowed && activity.isCachedFile(cacheItem.path);
                if (!cached) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                boolean cached = wifiAllowed && activity.isCachedFile(cacheItem.path);
                if (cached) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setState(url, CacheItem.DownloadState.NONE);
                }
                changed = true;
              }

              // Queued items start downloading when auto-download is on. A PLAYING or STREAMING
              // mark on any row other than the player's current one becomes STOPPED.
              CacheItem.DownloadState downloadState = cacheItem.state;
              if (cacheEnabled && downloadState == CacheItem.DownloadState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.audioCacheService.downloadFile(item.uri);
              } else if (downloadState == CacheItem.DownloadState.PLAYING
                  || downloadState == CacheItem.DownloadState.STREAMING) {
                if (!isActivePlaylist || !currentTrack) {
                  activity.audioCacheService.setState(url,
                      CacheItem.DownloadState.STOPPED);
                  changed = true;
                }
              }
            }
            // The player's current row is marked STREAMING, PLAYING or PAUSED to match the
            // service; other player states leave its mark unchanged.
            if (isActivePlaylist && currentTrack) {
              // Distinguish between streaming, playing and paused state of the current track
              CacheItem.DownloadState state = activity.audioService
                  .isPlaying() ? activity.audioService.isStreaming() ?
                    CacheItem.DownloadState.STREAMING : CacheItem.DownloadState.PLAYING
                  : activity.audioService.isPaused() ? CacheItem.DownloadState.PAUSED : null;
              if (state != null) {
                activity.audioCacheService.setState(url, state);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the pinned and downloaded fixes apply, and rows already
          // consistent are skipped without counting as a change.
          final int count = activity.playlist.size();
          AUDIO: for (int i = 0; i < count; i++) {
            if (isCancelled())
              break AUDIO;
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue AUDIO;
            String url = item.uri;

            if (activity.audioCacheService.contains(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // Restore state of pinned items
              if (cacheItem.pinned) {
                boolean cached = wifiAllowed && activity.isCachedFile(cacheItem.path);
                if (!cached)
                  activity.audioCacheService.setDownloaded(url, false);
                else
                  continue AUDIO;
              } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                boolean cached = wifiAllowed && activity.isCachedFile(cacheItem.path);
                if (cached) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setState(url, CacheItem.DownloadState.NONE);
                }
              } else {
                continue AUDIO;
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        // Cache service isn't bound yet
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

		@Override
		public void onStop() {
				super.onStop();
			if (playlistExpandable && !Audio539571_PlaylistManager
					.isSavingOrExpanding(this))
					savePlaylist();
			if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
					cacheSyncTask = null;
			}
			if (serviceBound || serviceBinding) {
					unbindService(playlistServiceConnection);
					unbindService(cacheServiceConnection);
					serviceBound = false;
					serviceBinding = false;
			}

			if (audioServiceReceiver != null) {
					broadcastManager.unregisterReceiver(audioServiceReceiver);
					audioServiceReceiver = null;
			}
			
			if (setRingtoneReceiver != null) {
				broadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}

			if (playlistManagerReceiver != null) {
					broadcastManager.unregisterReceiver(playlistManagerReceiver);
					playlistManagerReceiver = null;
			}

			trackTitleView = null;
			seekBar = null;
			hideRefreshAction();
		}

		@Override
		public void onStart() {
				super.onStart();
				prefsType = PodcastPreferences.getPlayerType(this);

				if (!serviceBound && !serviceBinding) {
					serviceBinding = true;
					final Intent intent = new Intent("com.mivorio.dev546104.app980709.audio.action.START",
									null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
					bindService(intent, playlistServiceConnection,
									Context.BIND_AUTO_CREATE);
					bindService(new Intent(this, AudioCacheService.class),
									cacheServiceConnection, Context.BIND_AUTO_CREATE);
				}
				
				if (audioServiceReceiver == null) {
						IntentFilter filter = new IntentFilter(
										"com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED");
						filter.addAction("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED");
						filter.addAction("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED");
						filter.addAction("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED");
						filter.addAction("com.mivorio.dev546104.app980709.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						audioServiceReceiver = new AudioServiceReceiver();
						if (audioServiceReceiver != null)
								broadcastManager.registerReceiver(audioServiceReceiver, filter);
				}

				if (setRingtoneReceiver == null) {
					IntentFilter filter = new IntentFilter(
										"com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET");
					filter.addAction("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR");
					filter.addCategory(Intent.CATEGORY_DEFAULT);
					setRingtoneReceiver = new SetRingtoneReceiver();
					if (setRingtoneReceiver != null)
						broadcastManager.registerReceiver(setRingtoneReceiver, filter);
				}

				if (playlistManagerReceiver == null) {
						IntentFilter filter = new IntentFilter(
										"com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_LOADED");
						filter.addAction("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						filter.addAction("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_SAVED");
						filter.addAction("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						filter.addAction("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						playlistManagerReceiver = new PlaylistManagerReceiver();
						if (playlistManagerReceiver != null)
								broadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}

				updateSeekBarAndControls();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Audio activity attributes
				broadcastManager = LocalBroadcastManager.getInstance(this);
				setToolbarTitle(R.string.Audio539571_activity_title);

				// Audio activity content
				ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
				if (stub != null) {
					stub.setLayoutResource(R.layout.music_controls);
					stub.setInflatedId(View.NO_ID);
					View inflated = stub.inflate();
					if (inflated == null)
						stub.setVisibility(View.GONE);
				}

				if (playButton == null)
					playButton = (ImageButton) findViewById(R.id.play);
				if (playButton != null)
						playButton.setOnClickListener(this);

				if (pauseButton == null)
					pauseButton = (ImageButton) findViewById(R.id.pause);
				if (pauseButton != null)
						pauseButton.setOnClickListener(this);

				ImageButton button = (ImageButton) findViewById(R.id.prev);
				if (button != null)
						button.setOnClickListener(this);
				button = (ImageButton) findViewById(R.id.next);
				if (button != null)
						button.setOnClickListener(this);

				button = (ImageButton) findViewById(R.id.indicator_shuffle);
				if (button != null)
						button.setOnClickListener(this);
				button = (ImageButton) findViewById(R.id.indicator_repeat);
				if (button != null)
						button.setOnClickListener(this);

				recyclerView = (RecyclerView) findViewById(R.id.recycler);
				recyclerView.setHasFixedSize(true);

				layoutManager = new LinearLayoutManager(this);
				recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; a value already set is kept.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

				boolean showTrackInfo;
				// A pending track info fetch forces the info flow back on, so the progress dialog
				// can restart its fetch after recreation.
				if (savedInstanceState != null) {
						showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
						showingTrackInfo = showTrackInfo;
						lastBadHtml = savedInstanceState.getString("LastBad7Html");
						pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
						if (pendingTrackItem != null)
								showTrackInfo = true;
						trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
						trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
						trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
						trackInfoYear = savedInstanceState.getString("TrackInfoYear");
						trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
						trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
						trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
						statusText = savedInstanceState.getString("StatusText");
						if (statusText != null)
								setTrackTitle(statusText);
						progressAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
						needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
						playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
				} else {
						showTrackInfo = false;
				}

				Intent intent = getIntent();
				if (intent != null) {
						autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
						intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
				}

				autoPlayPending = false;

				// If the manager is idle, an expandable list is loaded from its saved file, while
				// a plain list is built from the resource arrays and shown at once. If the manager
				// is busy, its broadcasts will deliver the list; a fresh start only recomputes the
				// flags, and the spinner shows while expanding.
				if (!Audio539571_PlaylistManager.isLoadingOrExpanding(this)) {
					playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio539571_track_types,
						R.array.Audio539571_track_files);
					if (playlistExpandable) {
						needRefreshAction = true;
						// Use old saved playlist if it is less than 24 hours old.
						final long ageLimitMillis = 86400L * 1000L;
            // 86400L * 1000L is 86,400,000 ms, or 24 hours. While the track info dialog is being
            // restored, a limit of 0 is passed instead.
            schedulePlaylistLoad(!showingTrackInfo && !showTrackInfo ? ageLimitMillis : 0L);
					} else {
						Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
						expander.key = "Audio539571/playlist_6";
						Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
								R.array.Audio539571_track_files,
								R.array.Audio539571_track_titles, R.array.Audio539571_track_descriptions,
								R.array.Audio539571_track_types);
						resourceExpander.source = PlaylistSource.AUTOMATIC;
						// Maintain selected shuffle mode
						resourceExpander.shuffleMode = getShuffleMode();
						// Maintain selected repeat mode
						resourceExpander.repeatMode = getRepeatMode();
						resourceExpander.ownerClass = getClass().getName();
						playlist = resourceExpander.build();
						refreshPlaylistView();
					}
				} else {
					if (savedInstanceState == null) {
						playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
							R.array.Audio539571_track_types,
							R.array.Audio539571_track_files);
					}
					if (Audio539571_PlaylistManager.isExpanding(this)) {
						showRefreshAction();
					}
				}

				// Hardware volume keys adjust the music stream while this screen is in front.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);

				AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		    // The current display rotation is stored in displayRotation.
		    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		if (display != null)
		        displayRotation = display.getRotation();

		// Theme colors must always be applied last so all ui elements are
		// available.
		applyThemeColors(-1);
		}

		// A text color of -1 takes the color from the toolbar theme
		private void applyThemeColors(int textColor) {
			// With -1 the primary colour of the toolbar theme is used, if that attribute resolves.
			// The accent starts equal to it and becomes the theme's secondary colour. Controls and
			// times take defaultColor, and the shuffle and repeat indicators take accentColor.
			if (textColor == -1) {
				int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
				if (theme != 0)
					defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this,
						theme));
			} else {
				defaultColor = textColor;
			}
			accentColor = defaultColor;
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this,
						theme), defaultColor);

			ImageView imageView = (ImageView) findViewById(R.id.play);
			if (imageView != null)
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView) findViewById(R.id.pause);
			if (imageView != null)
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

			TextView textView = (TextView) findViewById(R.id.track_title);
			if (textView != null)
				textView.setTextColor(defaultColor);

			textView = (TextView) findViewById(R.id.time_current);
			if (textView != null)
				textView.setTextColor(defaultColor);

			imageView = (ImageView) findViewById(R.id.prev);
			if (imageView != null)
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			imageView = (ImageView) findViewById(R.id.next);
			if (imageView != null)
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView) findViewById(R.id.indicator_shuffle);
			if (imageView != null)
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			imageView = (ImageView) findViewById(R.id.indicator_repeat);
			if (imageView != null)
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			textView = (TextView) findViewById(R.id.time_total);
			if (textView != null)
				textView.setTextColor(defaultColor);
		}

  @Override
  public void onPause() {
      super.onPause();
      // Saves the scroll position each time the activity leaves the foreground and clears
      // retainingInstance.
      saveListPosition();
      retainingInstance = false;
  }

  @Override
  public void onResume() {
      super.onResume();
  }
  
  @Override
  protected void onRestart() {
      super.onRestart();

      if (playlistExpandable)  {
        AdHelper.reset();
        
        PlaylistStatus status = Audio539571_PlaylistManager
        	    .getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
	      	schedulePlaylistLoad(86400000L);
	      }
      }
  }

  // Saves the track info dialog and UI state
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The dialog's scroll offset is read only while the info dialog is showing; otherwise the last
    // stored offset is saved.
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View child = trackInfoView.findViewById(R.id.scrollview);
      if (child != null) {
        trackInfoScrollY = child.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressAction);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int colorValue, int textColorValue) {
      if (colorValue != -1) {
          toolbarColor = colorValue;
          LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
          if (controls != null)
              controls.setBackgroundColor(toolbarColor);
      }
      
      applyThemeColors(textColorValue);
  }
  
		@Override
		public Object onRetainCustomNonConfigurationInstance() {
				retainingInstance = true;
				return super.onRetainCustomNonConfigurationInstance();
		}

		@Override
		protected Dialog onCreateDialog(int id) {
				// This method will create the actual dialog
				Dialog dialog = null;
				switch (id) {
				case AUDIO_PLAYER_TRACK_INFO_HTTP:
						// Need to attach the XML layout to the dialog builder
						LayoutInflater factory = LayoutInflater.from(this);
						trackInfoView = factory
										.inflate(R.layout.audio_track_info, null);
						dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
								}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
								}
						}).create();
						break;
				case AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT:
						ProgressDialog progress = new ProgressDialog(this);
						dialog = progress;
						progress.setMessage(getString(R.string.getting_track_info));
						progress.setIndeterminate(true);
						progress
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
														// Handle the custom dialog cancel event
														if (pendingTask != null) {
																pendingTask.cancel(true);
																pendingTask = null;
																pendingTrackItem = null;
																removeDialog(AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
														}
												}
										});
						break;
				default:
						dialog = super.onCreateDialog(id);
						break;
				}
				return dialog;
		}

		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
				super.onPrepareDialog(id, dialog);
				if (id == AUDIO_PLAYER_TRACK_INFO_HTTP) {
						if (!showingTrackInfo || trackInfoView == null) {
								return;
						}
						TextView textView = (TextView) trackInfoView
										.findViewById(R.id.title_text);
						if (textView != null) {
								textView.setText(trackInfoTitle != null
												&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						final View artistHeading = trackInfoView
										.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView
										.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView
										.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (artistHeading != null) {
										artistHeading.setVisibility(View.VISIBLE);
								}
								if (artistLine != null) {
										artistLine.setVisibility(View.VISIBLE);
								}
								if (artistText != null) {
										artistText.setText(trackInfoArtist);
										artistText.setVisibility(View.VISIBLE);
								}
						} else {
								if (artistHeading != null) {
										artistHeading.setVisibility(View.GONE);
								}
								if (artistLine != null) {
										artistLine.setVisibility(View.GONE);
								}
								if (artistText != null) {
										artistText.setVisibility(View.GONE);
								}
						}

						final View albumHeading = trackInfoView
										.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView
										.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView
										.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (albumHeading != null) {
										albumHeading.setVisibility(View.VISIBLE);
								}
								if (albumLine != null) {
										albumLine.setVisibility(View.VISIBLE);
								}
								if (albumText != null) {
										albumText.setText(trackInfoAlbum);
										albumText.setVisibility(View.VISIBLE);
								}
						} else {
								if (albumHeading != null) {
										albumHeading.setVisibility(View.GONE);
								}
								if (albumLine != null) {
										albumLine.setVisibility(View.GONE);
								}
								if (albumText != null) {
										albumText.setVisibility(View.GONE);
								}
						}

						final View yearHeading = trackInfoView
										.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView
										.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView
										.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (yearHeading != null) {
										yearHeading.setVisibility(View.VISIBLE);
								}
								if (yearLine != null) {
										yearLine.setVisibility(View.VISIBLE);
								}
								if (yearText != null) {
										yearText.setText(trackInfoYear);
										yearText.setVisibility(View.VISIBLE);
								}
						} else {
								if (yearHeading != null) {
										yearHeading.setVisibility(View.GONE);
								}
								if (yearLine != null) {
										yearLine.setVisibility(View.GONE);
								}
								if (yearText != null) {
										yearText.setVisibility(View.GONE);
								}
						}

						final View shoutcastHeading = trackInfoView
										.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView
										.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView
										.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
										&& trackInfoShoutcast.length() > 0) {
								if (shoutcastHeading != null) {
										shoutcastHeading.setVisibility(View.VISIBLE);
								}
								if (shoutcastLine != null) {
										shoutcastLine.setVisibility(View.VISIBLE);
								}
								if (shoutcastText != null) {
										shoutcastText.setText(trackInfoShoutcast);
										shoutcastText.setVisibility(View.VISIBLE);
								}
						} else {
								if (shoutcastHeading != null) {
										shoutcastHeading.setVisibility(View.GONE);
								}
								if (shoutcastLine != null) {
										shoutcastLine.setVisibility(View.GONE);
								}
								if (shoutcastText != null) {
										shoutcastText.setVisibility(View.GONE);
								}
						}

						final View descriptionHeading = trackInfoView
										.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView
										.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView
										.findViewById(R.id.description_text);
						if (trackInfoDescription != null
										&& trackInfoDescription.length() > 0) {
								if (descriptionHeading != null) {
										descriptionHeading.setVisibility(View.VISIBLE);
								}
								if (descriptionLine != null) {
										descriptionLine.setVisibility(View.VISIBLE);
								}
								if (descriptionText != null) {
										descriptionText.setText(trackInfoDescription);
										descriptionText.setVisibility(View.VISIBLE);
										final ScrollView scrollView = (ScrollView) trackInfoView
														.findViewById(R.id.scrollview);
										if (scrollView != null) {
												scrollView.post(new Runnable() {
														@Override
														public void run() {
																scrollView.scrollTo(0, trackInfoScrollY);
														}
												});
										}
								}
						} else {
								if (descriptionHeading != null) {
										descriptionHeading.setVisibility(View.GONE);
								}
								if (descriptionLine != null) {
										descriptionLine.setVisibility(View.GONE);
								}
								if (descriptionText != null) {
										descriptionText.setVisibility(View.GONE);
								}
						}
				} else if (id == AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT) {
						// Preparing the progress dialog starts the fetch. Live streams use
						// MetadataFetchTask, unless their URI already failed last time, in which
						// case empty info is shown at once. Assets use AssetInfoTask on an opened
						// asset descriptor, and other tracks use StreamInfoTask. Without a pending
						// item the dialog is removed.
						final AudioItem trackItem = pendingTrackItem;
						if (trackItem != null) {
								if (trackItem.type.isLiveStream()) {
										if (!isNewBadHtml(trackItem.uri)) {
												showTrackInfo(trackItem, TrackInfo.empty());
												return;
										}
										pendingTrackItem = trackItem;
										InfoCallback htmlHandler = new
											InfoCallback() {
												@Override
												public void onTrackInfo(TrackInfo trackInfo) {
													showTrackInfo(trackItem, trackInfo);
												}

												@Override
												public void onFailure() {
													// Remembering the failed URI lets the next request
													// for the same stream skip the fetch.
													lastBadHtml = trackItem.uri;
													showTrackInfo(trackItem, TrackInfo.empty());
												}
										};
										MetadataFetchTask task = new MetadataFetchTask(htmlHandler);
										pendingTask = task;
										task.execute(trackItem.uri);
								} else {
										pendingTrackItem = trackItem;
										InfoCallback streamHandler = new InfoCallback() {
												@Override
												public void onTrackInfo(TrackInfo trackInfo) {
														showTrackInfo(trackItem, trackInfo);
												}

												@Override
												public void onFailure() {
														showTrackInfo(trackItem, TrackInfo.empty());
												}
										};
										if (!trackItem.isAsset()) {
												StreamInfoTask task = new StreamInfoTask(streamHandler);
												pendingTask = task;
												task.execute(trackItem.uri);
										} else {
												AssetInfoTask task = new AssetInfoTask(streamHandler);
												pendingTask = task;
												try {
														String assetPath = trackItem.uri;
														String path = playlist != null ? playlist.folder : null;
														// A playlist folder prefixes the asset name, e.g.
														// folder "audio" and URI "a.mp3" give "audio/a.mp3".
														if (path != null && !"".equals(path)) {
															assetPath = path + "/" + trackItem.uri;
														}
														task.execute(getAssets().openFd(assetPath));
												} catch (IOException ioe) {
														// If the asset cannot be opened, the pending state
														// is cleared and empty info is shown through the
														// handler after the progress dialog is removed.
														ioe.printStackTrace();
														pendingTask = null;
														pendingTrackItem = null;
														if (handler != null) {
															handler.post(new Runnable() {
																@Override
																public void run() {
																	removeDialog(
																			AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
																	showTrackInfo(trackItem, TrackInfo.empty());
																}
															});
														}
												}
										}
								}
						} else {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(
													AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
										}
									});
								}
						}
				}
		}

		private void setTrackInfoFields(final AudioItem trackItem,
						TrackInfo trackInfo) {
				// Empty info gives just the item's title. Otherwise the stream title follows the
				// item title after a blank line, and the Shoutcast block lists online status,
				// current and unique listeners, peak, max and bitrate on separate lines. Artist,
				// album and year are always emptied, so those sections stay hidden.
				if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
				} else {
						String eol = System.getProperty("line.separator");
						StringBuilder stringBuilder = new StringBuilder();
						if (trackInfo.getStreamTitle().length() > 0) {
								trackInfoTitle = trackItem.title + eol + eol
												+ trackInfo.getStreamTitle();
						} else {
								trackInfoTitle = trackItem.title;
						}
						stringBuilder.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline));
						stringBuilder.append(eol).append(
										getString(R.string.metadata_current_listeners,
														trackInfo.currentListeners, trackInfo.uniqueListeners));
						stringBuilder.append(eol).append(
										getString(R.string.metadata_peak_listeners,
														trackInfo.peakListeners));
						stringBuilder.append(eol).append(
										getString(R.string.metadata_max_listeners,
														trackInfo.maxListeners));
						stringBuilder.append(eol).append(
										getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = stringBuilder.toString();
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = trackItem.description;
		}

		void showTrackInfo(final AudioItem trackItem,
						final TrackInfo trackInfo) {
			pendingTask = null;
			pendingTrackItem = null;
			if (handler == null)
				return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
					setTrackInfoFields(trackItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_PLAYER_TRACK_INFO_HTTP);
					isNewBadHtml(trackItem.uri);
				}
			});
		}

	private String buildNowPlayingText(AudioItem item) {
		// E.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)". A URL item gets its
		// URI appended after a space. Without a title the URI alone is used, and the result is
		// always wrapped in the listening_to string, even when empty.
		String trackText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
	        	if (hasArtist || hasAlbum || hasYear) {
					trackText = trackText + " (";
					if (hasArtist) {
						trackText = trackText + artist;
						if (hasAlbum) {
							trackText = trackText + ", " + album;
						}
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasAlbum) {
						trackText = trackText + album;
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasYear) {
						trackText = trackText + year;
					}
					trackText = trackText + ")";
	        	}
	        	if (item.isUrl()) {
	        		if (trackText.length() > 0) {
	        			trackText = trackText + " ";
	        		}
					trackText = trackText + item.uri;
	        	}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackText = item.uri;
			}
		}

		return getString(R.string.listening_to, trackText);
	}
	
	private void showToast(String toastText) {
		// Empty or null text shows nothing; the shared toast is created on first use.
		if (toastText == null || toastText.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null)
			return;
		toast.setText(toastText);
		toast.show();
	}

	/**
	 * pendingTrackItem is the track whose info is being fetched and is saved as a parcelable. The
	 * trackInfo fields feed onPrepareDialog and are saved and restored with the instance state.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * volatile makes writes from a fetch callback visible to other threads; it holds the URI of
	 * the last live stream whose metadata fetch failed.
	 */
	volatile String lastBadHtml;
	InfoTask pendingTask;

	/**
	 * A null link is never new, and a link equal to the last failed one is not new.
	 */
	private boolean isNewBadHtml(String link) {
		return link != null && !link.equals(lastBadHtml);
	}

		/**
		 * Managed dialog ids passed to showDialog and removeDialog, plus the intent extra keys
		 * read in onCreate.
		 */
		static final int AUDIO_PLAYER_TRACK_INFO_HTTP = 2;
		static final int AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT = 3;
		static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
		static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
}
