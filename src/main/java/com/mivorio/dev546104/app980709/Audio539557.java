/*
 * Shows an audio playlist screen that drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, and mirrors their state in the seek bar, time labels,
 * play/pause buttons, shuffle and repeat indicators and list rows. The list is built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio539557_PlaylistManager,
 * whose results come back as local broadcasts, as playback changes do. onStart binds both services
 * and registers the receivers and onStop undoes both, so the service fields can be unset and are
 * checked in many places. Shuffle and repeat modes are stored in shared preferences and applied to
 * both playlists. Row context menus dispatch track info, ringtone assignment behind permission
 * steps, sharing, cache and playback commands by menu group id.
 */
package com.mivorio.dev546104.app980709;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as row click and row context menu listener
 * for PlaylistAdapter, which is why refreshList passes this activity to the adapter three times.
 */
public class Audio539557 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Reconciles each playlist row's cache entry with the files on disk and, when the audio
     * service is bound, with what that service is playing, returning Boolean true if any entry
     * changed. The activity field must be set before execute, since doInBackground dereferences it
     * without a check. onStop cancels a running pass through cacheTask, and both the loop and
     * onPostExecute honour that cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, read on the worker thread; every field and service access in
         * doInBackground goes through it.
         */
        Audio539557 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service no entry is touched and the pass
            // returns false, so onPostExecute leaves the list alone.
            if (playlist != null && activity.cacheService != null) {
                // Both preferences are read once per pass, so every row in one pass is judged
                // against the same settings even if they change meanwhile.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is the empty
                    // placeholder, and the PLAYING/PAUSED marking further down also requires
                    // isCurrentPlaylist, so no row of this list takes a playback state from
                    // another list's track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so cancel(true) stops the pass
                    // between rows; updates already sent to the cache service stay in place.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSourceTrack = item.matches(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem entry = activity.cacheService.getItem(key);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists. Example: caching switched off while the file is
                                // still present makes the inner condition true, so
                                // setDownloaded(key, false) unpins it.
                                if (entry.pinned) {
                                    if (!(cachingEnabled && activity.cachedFileExists(entry.path))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.DownloadState.DOWNLOADED) {
                                    // An unpinned entry left in DOWNLOADED is settled either way:
                                    // pinned with setDownloaded(key, true) if its file is usable,
                                    // otherwise reset to NONE. Both outcomes count as a change.
                                    if (cachingEnabled && activity.cachedFileExists(entry.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadState state = entry.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.DownloadState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
                                        && (!isCurrentPlaylist || !isSourceTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist is set to STOPPED,
                                    // clearing a mark left from an earlier track or from another
                                    // playlist's session.
                                    activity.cacheService.setState(key, CacheItem.DownloadState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track in this playlist gets its live state
                            // even when it has no cache entry yet: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A service that is neither hits
                            // continue, leaving changed as it was.
                            if (isCurrentPlaylist && isSourceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.DownloadState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(key, CacheItem.DownloadState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem entry = activity.cacheService.getItem(key);
                                // A pinned entry with caching on and its file present needs
                                // nothing, so continue skips the changed flag; any other pinned
                                // entry is unpinned.
                                if (entry.pinned) {
                                    if (cachingEnabled && activity.cachedFileExists(entry.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    // Unpinned entries in any state other than DOWNLOADED are left
                                    // untouched in this branch.
                                    if (entry.state != CacheItem.DownloadState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(entry.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.DownloadState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean by the return; false when no playlist or cache service was
            // available or nothing changed.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changeList = (Boolean) result;
            if (!isCancelled() && changeList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tint for active controls, texts and enabled indicators; applyToolbarColors replaces the
     * constructor default with the theme or toolbar color.
     */
    private int activeColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation pass, if any; onStop cancels and clears it.
     */
    private Audio539557.CacheSyncTask cacheTask;
    /**
     * Drives the blinking elapsed-time label used as the paused cue; started on Paused and ended
     * through stopBlinking.
     */
    private BlinkHandler blinker;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio539557.AudioServiceReceiver audioServiceReceiver;
    private Audio539557.PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track list is managed by Audio539557_PlaylistManager (loaded, expanded and
     * saved as JSON) rather than built straight from resource arrays; kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu entry is kept; it follows playlistExpandable and is kept across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Refresh entry of the current options menu, or null before the menu exists or when the entry
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should appear once the menu item exists;
     * onCreateOptionsMenu applies it, and it survives recreation.
     */
    private boolean refreshPending;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved on recreation and applied again after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle; other code compares it with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    private int inactiveColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; used for share text fallbacks.
     */
    int appIconRes;
    /**
     * The four context menu flags start true in the constructor and gate both the menu entries and
     * their actions.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Track info fetch in progress; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result or failure arrives.
     */
    InfoTask currentTask;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding
     * marks a bind call whose connection has not arrived yet. onStart and onStop test both so
     * bindService and unbindService stay paired.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * True while the track info dialog is meant to be shown; cleared when the dialog is closed and
     * saved so a recreated activity keeps it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata request failed; isNewHtml compares against it so
     * that stream is not queried again. Volatile, so a write made on any thread is seen by the
     * others.
     */
    volatile String lastBadHtml;
    private boolean cacheBound;
    /**
     * Visibility the blink runnable applies next: true means the next run shows the time label.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity; the
     * fetch callbacks route dialog work through it.
     */
    private final Handler handler;
    /**
     * Row to start once both playlist and service are ready, taken from the AutoPlayTrack extra;
     * -1 means none. onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Requests playing row 0 once ready; it is cleared wherever it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read in onCreate, -1 while unknown.
     */
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. After binding it may be replaced by the service's own instance when
     * both describe the same list, so later changes reach the service directly.
     */
    private Playlist playlist;
    /**
     * Both are reset to -1 once the action runs or is declined, and onActivityResult continues
     * only when neither is -1.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Single reused Toast, so a new shuffle or repeat message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Texts for the track info dialog; set by showTrackInfo, read in onPrepareDialog(2) and saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set before showDialog(3) and cleared on result, failure or
     * cancel; parcelled on save so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Polls the service position once a second while playing; first scheduled on the seek bar by
     * updatePlayerUi.
     */
    private Runnable progressUpdater;

    /**
     * Applies playback broadcasts from the audio service to the controls. It is registered in
     * onStart and unregistered in onStop through LocalBroadcastManager, so it only acts while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is unbound or holds another playlist,
            // so another list's playback never shows up on this screen.
            if (!Audio539557.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the STATE extra must
                // carry a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: a new track is loading, so the title takes the service's text and
                    // the position is reset to zero before the length is known.
                    case Preparing:
                        if (Audio539557.this.audioService != null) {
                            Audio539557.this.setTrackTitle(Audio539557.this.audioService.getNowPlayingText());
                        }
                        Audio539557.this.updatePlaybackButtons(true);
                        Audio539557.this.stopBlinking();
                        if (Audio539557.this.seekBar != null) {
                            Audio539557.this.seekBar.setProgress(0);
                        }
                        Audio539557.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows no_track;
                    // setTrackTitle stores the blank, so later checks see an empty status rather
                    // than no_track.
                    case Stopped:
                        Audio539557.this.resetProgress();
                        Audio539557.this.updatePlaybackButtons(false);
                        Audio539557.this.stopBlinking();
                        if (Audio539557.this.statusText != null
                                && !Audio539557.this.statusText.equals(Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.no_track))) {
                            Audio539557.this.setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlayerUi sets length and position and starts the
                    // once-a-second updater.
                    case Playing:
                        Audio539557.this.updatePlayerUi();
                        Audio539557.this.updatePlaybackButtons(true);
                        Audio539557.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the time label blinking; other
                    // states only lead to the list redraw below.
                    case Paused:
                        Audio539557.this.updatePlaybackButtons(false);
                        if (Audio539557.this.blinker != null) {
                            Audio539557.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate and used without a check; the redraw lets
                // the rows reflect the new playback state.
                RecyclerView.Adapter adapter = Audio539557.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position in the extra drives both the bar and the elapsed-time label, formatted
            // by TimeFormatter.
            if ("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio539557.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app980709.extra.SEEK_POSITION", 0);
                    Audio539557.this.seekBar.setProgress(position);
                    Audio539557.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A missing or empty text becomes the no_track string. A real text arriving while the
            // service is stopped, with a title other than no_track showing, is blanked so a
            // stopped player does not show an old track name.
            if ("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio539557.this.audioService != null
                            && Audio539557.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio539557.this.statusText != null
                            && !Audio539557.this.statusText.equals(Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.no_track);
                }
                Audio539557.this.setTrackTitle(text);
                return;
            }
            // Only an ERROR broadcast carrying a message changes the title; every other action
            // ends here without a change.
            if (!"com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app980709.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio539557.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.mivorio.dev546104.app980709.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list is adopted, given the
     * current shuffle and repeat modes, shown, and handed to the service when that does not
     * disturb another list; a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Says whether the new list may replace the playlist held by the audio service.
            boolean serviceSync = true;
            if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False when the service is unbound or holds a different non-null playlist.
                // Example: a bound service with no playlist yet leaves serviceSync true, so the
                // loaded list is handed to it.
                if (Audio539557.this.audioService == null || Audio539557.this.audioService.getPlaylist() != null
                        && !Audio539557.this.audioService.getPlaylist().isSamePlaylist(Audio539557.this.playlist)) {
                    serviceSync = false;
                }
                // The modes are read before this.playlist is replaced and then copied onto the
                // loaded list, so stored or current settings win over whatever the file held.
                Playlist.RepeatMode repeatMode = Audio539557.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio539557.this.getShuffleMode();
                // The manager keeps its result in a static slot; a null result leaves the current
                // list in place.
                Playlist playlist = Audio539557_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio539557.this.playlist = playlist;
                    Audio539557.this.playlist.repeatMode = repeatMode;
                    Audio539557.this.playlist.shuffleMode = shuffle;
                    // syncServicePlaylist first carries the service's current row and playback
                    // state onto the new list, so the highlighted row survives reloading.
                    Audio539557.this.syncServicePlaylist(Audio539557.this.playlist);
                    Audio539557.this.refreshList();
                    Audio539557.this.updateShuffleIndicator(Audio539557.this.getShuffleMode());
                    Audio539557.this.updateRepeatIndicator(Audio539557.this.getRepeatMode());
                    // Sends the list back to the manager so the applied modes are stored with it.
                    Audio539557.this.savePlaylist();
                    // serviceSync can only stay true with a bound service, so audioService is not
                    // null inside this block.
                    if (serviceSync) {
                        Audio539557.this.audioService.setPlaylist(Audio539557.this.playlist);
                        Audio539557.this.audioService.errorCount = 0;
                    }
                    Audio539557.this.updatePlayerUi();
                    // Loading can finish after the pause broadcast arrived, so the paused blink is
                    // started again when the service is paused on this list.
                    if (Audio539557.this.audioService != null && Audio539557.this.isPlayingThisPlaylist()
                            && Audio539557.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && Audio539557.this.blinker != null) {
                        Audio539557.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED or ERROR follows.
                Audio539557.this.expandPlaylist();
            } else if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list is adopted like a loaded one, with serviceSync computed the
                // same way, but without saving here (expandPlaylist already asked the manager to
                // save) and without redrawing the player.
                if (Audio539557.this.audioService == null || Audio539557.this.audioService.getPlaylist() != null
                        && !Audio539557.this.audioService.getPlaylist().isSamePlaylist(Audio539557.this.playlist)) {
                    serviceSync = false;
                }
                Playlist.RepeatMode repeatMode = Audio539557.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio539557.this.getShuffleMode();
                Playlist playlist = Audio539557_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio539557.this.playlist = playlist;
                    Audio539557.this.playlist.repeatMode = repeatMode;
                    Audio539557.this.playlist.shuffleMode = shuffle;
                    Audio539557.this.syncServicePlaylist(Audio539557.this.playlist);
                    Audio539557.this.refreshList();
                    Audio539557.this.updateShuffleIndicator(Audio539557.this.getShuffleMode());
                    Audio539557.this.updateRepeatIndicator(Audio539557.this.getRepeatMode());
                    if (serviceSync) {
                        Audio539557.this.audioService.setPlaylist(Audio539557.this.playlist);
                        Audio539557.this.audioService.errorCount = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden even when the manager returned
                // no playlist.
                Audio539557.this.hideRefreshAction();
            } else if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner;
                // PlaylistStatus.valueOf throws for an unknown status name.
                if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio539557.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets every sentinel before onCreate runs: -1 for no auto-play row, no pending permission
     * action and unknown display rotation. The two service connections and two runnables created
     * here all reach back into this instance.
     */
    public Audio539557() {
        this.appIconRes = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder tints until onCreate calls applyToolbarColors.
        this.activeColor = 0xdfffffff;
        this.inactiveColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect the service is taken from the binder and the controls redrawn; the two
        // playlists are reconciled before any pending auto-play starts, so playTrack works on the
        // final list.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Audio539557.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio539557.this.serviceBound = true;
                Audio539557.this.updatePlayerUi();
                // Blinking starts only with a bound service that is Paused on this list and a
                // blinker present.
                if (!(Audio539557.this.audioService == null || !Audio539557.this.isPlayingThisPlaylist() || Audio539557.this.audioService.getPlaybackState() != AudioService.PlaybackState.Paused || Audio539557.this.blinker == null)) {
                    Audio539557.this.blinker.start();
                }
                // Reconciliation: an empty or missing service list receives ours; an equal list
                // per isSamePlaylist replaces ours, so both sides share one object carrying the
                // service's position; a different list is left alone. In the first two cases
                // auto-play is turned off and errorCount reset.
                if (!(Audio539557.this.playlist == null || Audio539557.this.audioService == null)) {
                    Playlist serviceList = Audio539557.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        Audio539557.this.audioService.setPlaylist(Audio539557.this.playlist);
                        Audio539557.this.audioService.errorCount = 0;
                        Audio539557.this.audioService.setAutoPlay(false);
                    } else if (Audio539557.this.playlist.isSamePlaylist(serviceList)) {
                        Audio539557.this.playlist = serviceList;
                        Audio539557.this.audioService.errorCount = 0;
                        Audio539557.this.audioService.setAutoPlay(false);
                        // The adapter must point at the same object as this.playlist, otherwise
                        // the rows would show the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio539557.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A specific auto-play row wins over the request for row 0, and each request
                    // is consumed once. Both are checked only when a playlist exists; otherwise
                    // refreshList handles them after loading.
                    if (Audio539557.this.autoPlayTrack >= 0) {
                        Audio539557.this.playTrack(Audio539557.this.autoPlayTrack);
                        Audio539557.this.autoPlayTrack = -1;
                        Audio539557.this.autoPlayPending = false;
                    } else if (Audio539557.this.autoPlayPending) {
                        Audio539557.this.playTrack(0);
                        Audio539557.this.autoPlayPending = false;
                    }
                }
                Audio539557.this.updateShuffleIndicator(Audio539557.this.getShuffleMode());
                Audio539557.this.updateRepeatIndicator(Audio539557.this.getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag drops; audioService keeps its last reference until onDestroy
                // clears it.
                Audio539557.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast expects a ServiceBinder holding the cache service; the merge of
                // audio_cache.dat is requested before Audio539557_cache.dat is made current.
                Audio539557.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio539557.this.cacheBound = true;
                Audio539557.this.cacheService.mergeCache("audio_cache.dat");
                Audio539557.this.cacheService.setCurrentCache("Audio539557_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio539557.this.cacheBound = false;
                Audio539557.this.cacheRequest = null;
            }
        };
        // Each run flips the elapsed-time label: starting with blinkVisible false, the first run
        // hides it and sets the flag, the next shows it again. stopBlinking forces the label
        // visible when blinking ends.
        this.blinker = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                if (Audio539557.this.currentTimeView != null) {
                    if (Audio539557.this.blinkVisible) {
                        Audio539557.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio539557.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio539557.this.blinkVisible = !Audio539557.this.blinkVisible;
                }
            }
        });
        // Reposts itself every 1000 ms only while the service is playing, so it stops on its own
        // after pause or stop. A position of -1 shows 0:00, and ProgressBar clamps the negative
        // progress to 0.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio539557.this.audioService != null) {
                    if (Audio539557.this.seekBar != null) {
                        int position = Audio539557.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio539557.this.seekBar.setProgress(position);
                            Audio539557.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio539557.this.seekBar.setProgress(position);
                            Audio539557.this.setCurrentTimeText("0:00");
                        }
                        if (Audio539557.this.audioService.isPlaying()) {
                            Audio539557.this.seekBar.postDelayed(Audio539557.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * The first argument is the menu action code (1 ringtone, 2 notification, 3 alarm) and doubles
     * as the permission request code. The second is the playlist row. Both are kept in
     * pendingRequestCode and pendingItemIndex so the permission callbacks can finish the action.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        // With the permission already granted the action runs at once below, without any dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees an explanation; only the OK button goes
            // on to the system request, keyed by pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev546104.app980709.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any outcome other than "yes" drops the pending action.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539557.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio539557.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio539557.this.pendingRequestCode = -1;
                                Audio539557.this.pendingItemIndex = -1;
                                return;
                            default:
                                Audio539557.this.pendingRequestCode = -1;
                                Audio539557.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio539557.this.pendingRequestCode = -1;
                        Audio539557.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // First request: onRequestPermissionsResult receives the answer under the same code 1
            // to 3 and finishes the action with pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes map to RingtoneManager types; any other code starts nothing and the pending values
        // are simply cleared.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks Audio539557_PlaylistManager to load the saved JSON list, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.LOAD", null, this, Audio539557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539557_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Entry point for the fetch callbacks: the UI work is posted to handler, where the progress
     * dialog (id 3) is removed and the info dialog (id 2) shown. currentTask and pendingItem are
     * cleared at once so a later cancel or state save no longer sees the finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    Audio539557.this.removeDialog(3);
                    // The empty marker is compared by identity; with it, or with null, only the
                    // item title and description are shown.
                    if (info != null && info != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Radio X" with stream title "Song" gives "Radio X",
                        // two line separators, then "Song"; an empty stream title leaves just
                        // "Radio X".
                        Audio539557.this.trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + eol + eol + info.getStreamTitle() : item.title;
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate on separate lines built from formatted string
                        // resources.
                        shoutcastText = Audio539557.this.getString(info.online != 0
                                ? com.mivorio.dev546104.app980709.R.string.metadata_status_online
                                : com.mivorio.dev546104.app980709.R.string.metadata_status_offline)
                                + eol + Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol + Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.metadata_max_listeners, info.maxListeners)
                                + eol + Audio539557.this.getString(com.mivorio.dev546104.app980709.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio539557.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Audio539557.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    Audio539557.this.trackInfoArtist = "";
                    Audio539557.this.trackInfoAlbum = "";
                    Audio539557.this.trackInfoYear = "";
                    Audio539557.this.trackInfoDescription = item.description;
                    Audio539557.this.trackInfoScrollY = 0;
                    Audio539557.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog
                    // every time, which fills in the fields set above.
                    Audio539557.this.showDialog(2);
                    Audio539557.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the "listening to" share text. With a title, the present artist, album and year
     * follow in parentheses, comma separated, and URL items get their uri appended after a space.
     * Example: title "Song", artist "A", no album, year "1999", not a URL gives "Song (A, 1999)".
     * Without a title the uri alone is used; with neither, an empty status goes into the string
     * resource.
     */
    private String describeItem(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                status = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev546104.app980709.R.string.listening_to, status);
    }

    /**
     * True for a non-null uri other than the last failed one; while lastBadHtml is still null any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Null or empty paths count as missing; otherwise the cache service turns the stored path into
     * a file path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getPath(path)).exists();
    }

    // Carries the service's current position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            // With no service list there is no position to carry over; the new list is still
            // handed to the service below.
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // When the service already holds a list identical to this.playlist, the index
                // search is skipped and only the playback state is copied.
                if (!serviceList.isIdentical(this.playlist)) {
                    // A different playlist in the service is left running and the new list is not
                    // handed over.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the new list is searched by item, then by uri.
                    // Example: row 4 of the service list no longer holds the playing item, which
                    // is found at row 2 of the new list, so row 2 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current row.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Applies the mode to the activity list, then to the service's list, refreshes the indicator,
     * stores the mode under PLAYLIST_MODE and shows msg when one is given. Applying SHUFFLE
     * reshuffles the activity list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String msg) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = value;
            // The service list is reshuffled unless sharesShuffleOrder reports that it shares the
            // activity list's order; the activity list was already shuffled above.
            if (value == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.sharesShuffleOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(value);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode next reads it.
                edit.putString("PLAYLIST_MODE", value.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor; SEQUENTIAL resets the icon with
     * inactiveColor, and any other mode gets the same look as SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference comes first; loadRepeatMode returns OFF rather than null when nothing
     * is stored, so the playlist and service fallbacks apply only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat != null) {
            return repeat;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service is updated first, then the activity list, the indicator, the stored REPEAT_MODE
     * and the optional toast; a missing service or playlist only skips its own update.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(value);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", value.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon. Both repeating
     * modes end tinted with activeColor by the filter applied after the switch, and OFF with
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev546104.app980709.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev546104.app980709.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks before opening the system screen where the user lets this app modify system settings;
     * the answer returns through onActivityResult with request code 50, which continues to the
     * storage permission step for the saved action and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(com.mivorio.dev546104.app980709.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app980709"));
                        Audio539557.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio539557.this.pendingRequestCode = -1;
                        Audio539557.this.pendingItemIndex = -1;
                        return;
                    default:
                        Audio539557.this.pendingRequestCode = -1;
                        Audio539557.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio539557.this.pendingRequestCode = -1;
                Audio539557.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached; when it is missing the call does nothing.
     */
    private void setTotalTimeText(String duration) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(duration);
        }
    }

    /**
     * bgColor -1 means "take the primary color of the toolbar theme"; any other value is used
     * directly. The inactive color comes from the theme's secondary color and the active one, or
     * equals the active color when the theme attribute does not resolve. Controls and time texts
     * get the active tint, the shuffle and repeat indicators the inactive one until the mode
     * indicators are updated.
     */
    private void applyToolbarColors(int bgColor) {
        int resTheme;
        if (bgColor == -1) {
            resTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev546104.app980709.R.attr.toolbar_theme);
            if (resTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resTheme));
            }
        } else {
            this.activeColor = bgColor;
        }
        this.inactiveColor = this.activeColor;
        resTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev546104.app980709.R.attr.toolbar_theme);
        if (resTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resTheme), this.activeColor);
        }
        ImageView iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, an item, not a live
     * stream, and for TYPE_RINGTONE a phone. The first failed check shows its toast; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev546104.app980709.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                        return;
                    }
                }
                Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev546104.app980709.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String duration) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(duration);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes the bar and the elapsed time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev546104.app980709.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev546104.app980709.R.string.Audio539557_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev546104.app980709.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The current index is set first, so the service receives the list already pointing at the
     * row, and the play intent also carries it as TRACK_INDEX. If the adapter has no item there or
     * the service is unbound, only the index changes. titleView is dropped so the next
     * setTrackTitle looks it up again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then redraws the player.
            if (this.serviceBound) {
                updatePlayerUi();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so saved state and the no_track checks
     * follow what was requested.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(com.mivorio.dev546104.app980709.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev546104.app980709.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev546104.app980709.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev546104.app980709.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Puts a playlist built from key, modes and owner class only into the manager's static slot,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
     * The result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539557_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio539557/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio539557_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev546104.app980709.R.array.Audio539557_track_files);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev546104.app980709.R.array.Audio539557_track_titles);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev546104.app980709.R.array.Audio539557_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev546104.app980709.R.array.Audio539557_track_types);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539557_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the scroll row and,
     * with a bound service, starts any pending auto-play. autoPlayTrack is cleared even when
     * nothing starts, and a service that is playing is not interrupted, since neither start
     * condition holds while it plays.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            boolean autoPlay = false;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev546104.app980709.R.layout.audio_list_row_audio539557));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        autoPlay = true;
                    }
                    // A pending auto-play starts only if the service is stopped, or if it is paused
                    // on a different playlist. A service already paused on this list keeps its
                    // track.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlay)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // Without either auto-play request there is nothing to start.
                    if (!this.autoPlayPending) {
                        return;
                    }
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        autoPlay = true;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlay)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle != null) {
            return shuffle;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Named private preference file holding the shuffle and repeat modes; the scroll row lives in
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * getPreferences is keyed by the activity class, so this screen keeps its own scroll row; 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * a row taller than the list, which is stored as 0. The playlist's playback state and current
     * row are written in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same list as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The write-settings grant exists from Android M on; earlier versions allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no
        // phone service.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only media fail the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu already exists the spinner view is attached now; otherwise refreshPending
     * records the request for onCreateOptionsMenu. Example: onCreate finds the manager expanding
     * before the menu is built, so refreshPending becomes true and the spinner appears once the
     * menu is created.
     */
    private void showRefreshAction() {
        boolean isPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            isPending = false;
        }
        this.refreshPending = isPending;
    }

    /**
     * Removes the spinner and clears any pending request, so a later menu creation shows the plain
     * refresh entry.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshPending = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev546104.app980709.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up controls and list, restores saved dialog and status state, then obtains the
     * playlist: loaded or built at once when the manager is idle, or left to the manager's coming
     * broadcast when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending;
        Intent intent;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev546104.app980709.R.string.Audio539557_activity_title);
        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub controls = (ViewStub) findViewById(com.mivorio.dev546104.app980709.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.mivorio.dev546104.app980709.R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The RecyclerView is required: later code uses recyclerView and its adapter without
        // checking the field.
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev546104.app980709.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appIconRes == -1) {
            this.appIconRes = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            // Restored keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info fetch was running before recreation.
            trackInfoPending = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The title view shows the restored status text before any service data arrives.
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is the row request handed over by the launching intent;
            // autoPlayPending is reset to false here, so only that row is requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Manager idle: an expandable list is loaded from its JSON file, otherwise built
        // synchronously from the resource arrays and shown. Manager busy: its broadcast will
        // deliver the list, so only the flags are recomputed on a fresh start (restored state
        // already holds them) and the spinner shown while it expands.
        if (!Audio539557_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev546104.app980709.R.array.Audio539557_track_types, com.mivorio.dev546104.app980709.R.array.Audio539557_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A max age of 0 is passed while track info is shown or pending; otherwise
                // 86400000 ms, which is 24 hours.
                long maxAge = (this.showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio539557/playlist_1";
                Playlist.PlaylistExpander resources = builder.withResources(this, com.mivorio.dev546104.app980709.R.array.Audio539557_track_files, com.mivorio.dev546104.app980709.R.array.Audio539557_track_titles, com.mivorio.dev546104.app980709.R.array.Audio539557_track_descriptions, com.mivorio.dev546104.app980709.R.array.Audio539557_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClass = getClass().getName();
                this.playlist = resources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev546104.app980709.R.array.Audio539557_track_types, com.mivorio.dev546104.app980709.R.array.Audio539557_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio539557_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev546104.app980709.R.id.contentAdLayout));
        // The rotation is recorded only when a display is returned; otherwise it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev546104.app980709.R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the bindings were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share entry becomes a permanent action with its icon when shareActionEnabled, otherwise
     * it is removed. The refresh entry is kept only when needRefresh, and the item is remembered
     * so showRefreshAction can attach the spinner, including a request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev546104.app980709.R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev546104.app980709.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev546104.app980709.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev546104.app980709.R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev546104.app980709.R.id.refresh);
            if (this.refreshPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev546104.app980709.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selected;
        MenuItem item = menu.findItem(com.mivorio.dev546104.app980709.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = com.mivorio.dev546104.app980709.R.id.shuffle_mode_off;
                } else {
                    selected = com.mivorio.dev546104.app980709.R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = subMenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.mivorio.dev546104.app980709.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                selected = com.mivorio.dev546104.app980709.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selected = com.mivorio.dev546104.app980709.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = com.mivorio.dev546104.app980709.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle items return false after applying the mode, so the base
     * class also sees them; repeat items without a playlist fall through to the base class as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case com.mivorio.dev546104.app980709.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The scroll row is saved before the rebuild so refreshList can return to it.
            case com.mivorio.dev546104.app980709.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case com.mivorio.dev546104.app980709.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case com.mivorio.dev546104.app980709.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case com.mivorio.dev546104.app980709.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            // Share text priority: the service's now-playing text, skipped when it is no_track,
            // plus the uri of a URL item; else the current playlist row through describeItem; else
            // "listening to" with the app name.
            case com.mivorio.dev546104.app980709.R.id.share:
                Intent intent;
                String data = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev546104.app980709.R.string.no_track))) {
                        data = getString(com.mivorio.dev546104.app980709.R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (data.length() > 0) {
                            data = data + " ";
                        }
                        data = data + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    data = describeItem(this.playlist.getCurrentItem());
                }
                if (data.length() == 0) {
                    data = getString(com.mivorio.dev546104.app980709.R.string.listening_to, AppInfo.getAppName(this, this.appIconRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", data);
                startActivity(intent);
                processed = true;
                break;
            case com.mivorio.dev546104.app980709.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case com.mivorio.dev546104.app980709.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop is sent only with a bound service, but the item counts as handled either way.
            case com.mivorio.dev546104.app980709.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 is the progress dialog and starts the
     * fetch for pendingItem. Managed dialogs are prepared again when shown after recreation, so a
     * restored pendingItem restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                boolean hasTextValue;
                boolean hasSection;
                int visibility;
                TextView textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.title_text);
                if (textView != null) {
                    String str;
                    // An empty or missing title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        str = this.trackInfoTitle;
                    } else {
                        str = getString(com.mivorio.dev546104.app980709.R.string.track_has_no_title);
                    }
                    textView.setText(str);
                }
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when its value is non-empty; otherwise
                // all three are GONE.
                View heading = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.artist_heading);
                View line = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.artist_text);
                hasTextValue = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                hasSection = hasTextValue;
                visibility = hasTextValue ? View.VISIBLE : View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasSection) {
                        textView.setText(this.trackInfoArtist);
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    textView.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.album_text);
                hasTextValue = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                hasSection = hasTextValue;
                visibility = hasTextValue ? View.VISIBLE : View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasSection) {
                        textView.setText(this.trackInfoAlbum);
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    textView.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.year_text);
                hasTextValue = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                hasSection = hasTextValue;
                visibility = hasTextValue ? View.VISIBLE : View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasSection) {
                        textView.setText(this.trackInfoYear);
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    textView.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.shoutcast_text);
                hasTextValue = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                hasSection = hasTextValue;
                visibility = hasTextValue ? View.VISIBLE : View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasSection) {
                        textView.setText(this.trackInfoShoutcast);
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    textView.setVisibility(visibility);
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.description_text);
                hasTextValue = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                hasSection = hasTextValue;
                visibility = hasTextValue ? View.VISIBLE : View.GONE;
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(visibility);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(visibility);
                }
                if (descriptionText != null) {
                    if (hasSection) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // the new description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio539557.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Fetch order: a live stream whose uri has not failed before is queried with
            // MetadataFetchTask; a live stream that failed before is shown at once with empty
            // info; an asset is read through AssetInfoTask; anything else through StreamInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        InfoCallback streamListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                Audio539557.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onFailure() {
                                Audio539557.this.currentTask = null;
                                Audio539557.this.pendingItem = null;
                                // Remembering the failed uri stops isNewHtml from querying it
                                // again on the next request.
                                Audio539557.this.lastBadHtml = item.uri;
                                if (Audio539557.this.handler != null) {
                                    Audio539557.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio539557.this.removeDialog(3);
                                            Toast.makeText(Audio539557.this, com.mivorio.dev546104.app980709.R.string.error_requesting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        this.currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Audio539557.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void onFailure() {
                        Audio539557.this.currentTask = null;
                        Audio539557.this.pendingItem = null;
                        if (Audio539557.this.handler != null) {
                            Audio539557.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio539557.this.removeDialog(3);
                                    Toast.makeText(Audio539557.this, com.mivorio.dev546104.app980709.R.string.error_requesting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Asset path: the playlist folder is prefixed when set. Example: folder "music"
                // and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.currentTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio539557.this.showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.currentTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio539557.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView; closing it with OK or cancel clears
     * showingTrackInfo so it is not brought back after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev546104.app980709.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio539557.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio539557.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.mivorio.dev546104.app980709.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio539557.this.currentTask != null) {
                            Audio539557.this.currentTask.cancel(true);
                            Audio539557.this.currentTask = null;
                            Audio539557.this.pendingItem = null;
                            Audio539557.this.removeDialog(3);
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

    /**
     * A real toolbar color (-1 means none) paints the music controls background; the title color
     * becomes the active control tint, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout container = (LinearLayout) findViewById(com.mivorio.dev546104.app980709.R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * The item id is the row index and the group id the action, as set in onCreateRowContextMenu;
     * id -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the row's item becomes pendingItem and the progress dialog (3) starts the
        // fetch in onPrepareDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(index);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // Ringtone, notification and alarm: write-settings access is checked first, and
            // requestWriteSettingsPermission continues with the storage step once it is granted.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;
            // Share one row: describeItem's text, or the app-name fallback, goes to an ACTION_SEND
            // activity as plain text.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = describeItem(audioItem);
                            if (uri.length() == 0) {
                                uri = getString(com.mivorio.dev546104.app980709.R.string.listening_to, AppInfo.getAppName(this, this.appIconRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", uri);
                        } else {
                            Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: builds a PLAY intent for AudioService with the row, playlist id,
            // manager prefix and title, plus a PendingIntent that reloads the saved JSON list, and
            // hands a PendingIntent of the play intent to the cache download, directly when the
            // cache service is bound or through a DOWNLOAD intent otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist list = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app980709.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_MANAGER_PREFIX", Audio539557_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio539557_PlaylistManager.createLoadIntent(this, "Audio539557_playlist.json");
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent,
                        // extras unchanged, when request code and intent match a live one; each
                        // PendingIntent here takes its own IdGenerator.nextId code.
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the bound cache service is called directly, otherwise a DOWNLOAD
            // intent starts it.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        this.cacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries start the row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only to the service's current row of this playlist, the same
            // condition under which onCreateRowContextMenu offers them.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: for the service's current row it seeks to 0 and resets the stored progress;
            // for another row only the stored progress is reset, which needs the cache service.
            // The list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playlistChanged = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        playlistChanged = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Binds the audio and cache services once per start and registers the three local receivers if
     * not already registered, then redraws the player. The services may not be connected yet here,
     * in which case the player shows no_track until onServiceConnected redraws it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app980709.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // Flag 1 is the value of Context.BIND_AUTO_CREATE.
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves the scroll row and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, stops the
     * cache pass, unbinds both services, unregisters receivers and drops cached views so they are
     * looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio539557_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both connections are unbound together because onStart binds them together.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * On return, an expandable list is refreshed from the manager's last status: EXPANDED triggers
     * a new expand, SAVED a load with a 86400000 ms max age; other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio539557_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The dialog scroll offset is read live from trackInfoView so it reflects where the user left
     * it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev546104.app980709.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Code 50 returns from the write-settings screen. With access now granted and an action still
     * pending, the storage permission step runs next; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 finish the waiting ringtone, notification or alarm action on grant; the pending
     * values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingItemIndex holds the row index chosen in the context
                // menu.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Re-finds the seek bar, then either resets the player to the no-track look when the service
     * is unbound or plays another list, or loads length, position, title and play state from the
     * service. The title is replaced only when none was set or it shows no_track, so an error or
     * status text stays.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev546104.app980709.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev546104.app980709.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track length, so progress values are positions in the
                // same unit as getCurrentPosition.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(com.mivorio.dev546104.app980709.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String str;
                int position = this.audioService.getCurrentPosition();
                // A position or duration of -1 displays as 0:00.
                if (position == -1) {
                    this.seekBar.setProgress(0);
                    str = "0:00";
                } else {
                    this.seekBar.setProgress(position);
                    str = TimeFormatter.format(position);
                }
                setCurrentTimeText(str);
                int duration = this.audioService.getDuration();
                if (duration == -1) {
                    str = "0:00";
                } else {
                    str = TimeFormatter.format(duration);
                }
                setTotalTimeText(str);
                // The updater starts here when the service plays and keeps itself going while
                // playback continues.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this list; the time label follows
            // the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio539557.this.audioService != null) {
                        if (Audio539557.this.isPlayingThisPlaylist()) {
                            Audio539557.this.audioService.seekTo(progress);
                        }
                        Audio539557.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while playing this list, play otherwise; the two buttons get opposite
     * visibility.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev546104.app980709.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager's static slot is set before the SAVE intent is started; keep that order.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.SAVE", null, this, Audio539557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539557_playlist.json");
        Audio539557_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible; if currentTimeView has not been looked up
     * yet, the blinker is left running.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created once and reused.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play hands the activity list to the service and plays its current row. Previous and next go
     * to the service while it plays this list, otherwise they only move the list's current row and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        int trackIndex;
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev546104.app980709.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Row 0 without a playlist; getCurrentIndex can return -1 when no row is
                    // current, and that value is passed on unchanged.
                    trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev546104.app980709.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev546104.app980709.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev546104.app980709.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id != com.mivorio.dev546104.app980709.R.id.next) {
                if (id == com.mivorio.dev546104.app980709.R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev546104.app980709.R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev546104.app980709.R.string.audio_shuffle_is_off));
                        return;
                    }
                } else if (id == com.mivorio.dev546104.app980709.R.id.indicator_repeat) {
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev546104.app980709.R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev546104.app980709.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev546104.app980709.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            } else if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev546104.app980709.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Negative indices mean no row and are ignored.
     */
    @Override
    public final void onRowClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as group id and the row as item id, which onContextItemSelected
     * reads back. Track info needs an item and the ringtone entry needs a phone.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev546104.app980709.R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_share);
            }
            // A downloadable track's entries follow its cache state; the playback entries follow
            // the service while it plays or pauses this track.
            if (item != null && item.isDownloadable() && this.cacheService != null) {
                CacheItem cacheItem = this.cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.DownloadState.QUEUED || cacheItem.state == CacheItem.DownloadState.DOWNLOADING) {
                    menu.add(13, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.pinned) {
                    menu.add(14, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_play);
                    menu.add(19, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_delete_download);
                } else if (!item.type.isLiveStream()) {
                    menu.add(12, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_download);
                    menu.add(11, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_download_and_play);
                }
                // Pause appears only while playing; stop and restart appear whenever the service
                // is playing or paused on this row of this list.
                if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index) && !this.audioService.isStopped()) {
                    if (this.audioService.isPlaying()) {
                        menu.add(16, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_pause);
                    }
                    menu.add(17, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, com.mivorio.dev546104.app980709.R.string.audio_context_menu_restart);
                }
            }
        }
    }
}
