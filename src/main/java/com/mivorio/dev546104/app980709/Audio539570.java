/*
 * Shows one fixed playlist of audio tracks and controls their playback through a bound
 * AudioService, with an AudioCacheService bound alongside it for downloads and saved progress.
 * onCreate inflates the controls and restores saved dialog and status state. It then either builds
 * the playlist from resource arrays at once or asks the playlist manager service to load or expand
 * it, and the answer comes back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop undoes all of that, so the activity's
 * playlist, the service's playlist and the controls are brought back in line whenever a connection
 * or broadcast arrives. Repeat and shuffle modes live in a private preference file, and the
 * context menu on each row leads to track info, sharing, downloads, playback commands or setting
 * the track as a ringtone through a chain of permission requests.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists audio tracks and controls their playback.
 * Playback itself runs in {@link AudioService}, which this activity starts and binds.
 */
public class Audio539570 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    private static boolean trackingEnabled = true;
    /**
     * One helper instance is shared by every instance of this activity through the static field,
     * and isParentReachable is the only caller shown here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Example: "Audio".toLowerCase() gives "audio", so the method returns "audio_event", using the
     * default locale for the lowercasing.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only by onToolbarSwatchReady when it receives a real color (anything but -1), and then
     * used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. Several
     * branches compare it with the no_track string to decide whether a title may be overwritten or
     * blanked, and onSaveInstanceState keeps it across recreation.
     */
    private String statusText;

    // Receives the results of the load, expand and save requests sent to the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist while keeping the repeat and
         * shuffle modes this activity currently uses. NOT_LOADED falls back to expanding from the
         * resource arrays, and an ERROR with status ERROR_EXPANDING only stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new object. It is also true when the service
                // holds no playlist at all, so an idle service is handed the new list as well.
                boolean playingSameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read now because getRepeatMode and getShuffleMode fall back to the
                // current playlist's fields. The loaded list's own stored modes are then
                // overwritten with these, so a reload never changes what the user picked.
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                // The manager passes the result through a static slot instead of the broadcast, so
                // the result must be read here while the broadcast is handled. A null result
                // leaves the current list and the controls untouched.
                Playlist loaded = Audio539570_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    // Copies the service's current index and playback state onto the new list, so
                    // the highlighted row matches what is playing, and hands the list to the
                    // service if the service is bound.
                    syncPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged list, including the synced index and the kept modes, back
                    // through the manager. The EXPANDED branch leaves this step out because the
                    // expand request itself asks the manager to save afterwards.
                    savePlaylist();
                    if (playingSameList) {
                        // errorCount is cleared here as it is at every other hand-off of a
                        // playlist to the service in this class.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Brings the seek bar, times and buttons in line with the new list. The
                    // blinker is restarted when this list is paused, because nothing else starts
                    // it after a reload.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a saved list, so the playlist is rebuilt through
                // expandPlaylist, whose result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as the LOADED branch, but without savePlaylist and without
                // updatePlaybackUi. The expand request was sent with SAVE_AFTER_EXPANDING set, so
                // saving is left to the manager.
                boolean playingSameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist loaded = Audio539570_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always ends once the manager reports the expansion.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // File was saved, but there's nothing to do
            } else if ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name, and valueOf throws on any name
                // outside that enum. Only ERROR_EXPANDING stops the refresh spinner, and every
                // other error status leaves the menu as it was.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * This method is called when the user touches an item in the list.
     *
     * @param index The 0-based offset of the item in its containing array.
     */
    @Override
    public void onRowClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are dropped before any playlist
        // or service state is touched.
        if (index < 0) return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids of the context menu items; the first four are also used as permission request codes.
     */
    private final static int CONTEXT_MENU_INFO = 6;
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The list is putting up a context menu.
     *
     * @param menu  The context menu.
     * @param index The 0-based offset of the item in its containing array.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id selects the action, and
        // onContextItemSelected reads both. Example: a long press on row 3 with ringtones enabled
        // adds group 1 with item id 3. An invalid index or a missing playlist returns before
        // anything is added, so the menu stays empty.
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            return;
        }
        // A null item at a valid index still gets the ringtone, sound and share entries, but with
        // a generic header and no info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, the same condition
        // setRingtone checks before it accepts TYPE_RINGTONE.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
        // A downloadable track's entries follow its cache state; the playback entries follow the
        // service while it plays or pauses this track.
        if (item != null && item.isDownloadable() && audioCacheService != null) {
            // The entry is used without a null check, so the cache service must return an entry
            // for any downloadable uri it is asked about.
            CacheItem cacheItem = audioCacheService.getItem(item.uri);
            // Queued or downloading rows get only cancel (13), and pinned rows get play (14) and
            // delete (19). Other rows get download (12) and download-and-play (11), unless they
            // are live streams, which then get no download entries at all.
            if (cacheItem.state == CacheItem.DownloadState.QUEUED || cacheItem.state == CacheItem.DownloadState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.pinned) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (!item.type.isLiveStream()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            }
            // The pause, stop and restart entries appear only for the row the service is on in
            // this same list while it is not stopped, and pause is added only while it is actually
            // playing.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
                if (audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Group ids 1 to 4 and 6 are the fixed actions above, and 11 to 19 are the download and
     * playback entries, with the row index carried as the item id. An item id of -1 and unknown
     * groups go to super. Handled groups return true even when one of their guards skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The item is parked in a field because onPrepareDialog for
                    // DIALOG_GETTING_TRACK_INFO reads it there to pick and start the matching info
                    // task.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it the user is sent to the
                    // system screen and onActivityResult resumes the chain, and with it the
                    // storage permission step follows, which finally calls setRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(CONTEXT_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(CONTEXT_MENU_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String content = describeNowPlaying(audioItem);
                            // describeNowPlaying formats its text into the listening_to string, so
                            // the app-name fallback applies only when that formatted result comes
                            // back empty.
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(Audio539570.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio539570.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a PendingIntent that replays the service's PLAY action for this row and list,
            // with a nested PendingIntent that reloads the playlist file. The cache service fires
            // it when the download completes. Each PendingIntent gets a fresh request code from
            // RequestCodeGenerator, because PendingIntent.getService hands back an existing
            // PendingIntent when the request code and intent match.
            case 11: {
                // download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app980709.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_MANAGER_PREFIX", Audio539570_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio539570_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is asked for directly.
                            // Otherwise a DOWNLOAD intent carrying the same uri, autoplay flag and
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without the cache service, an intent with AUTOPLAY set to false starts
                        // the service. Otherwise downloadFile is called on the bound instance.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, through the same path as a plain row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without the cache service bound, a DELETE intent with the uri starts the
                        // service. Otherwise deleteCache is called directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     ********************************************************************************
     *
     * State.
     *
     ********************************************************************************
     */

    private SharedPreferences getPrefs() {
        // This file holds the repeat and shuffle preferences shared with the service.
        return getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference file wins. The playlist, then the service, then OFF are used only when
     * loadRepeatPref returns null, which it does only if getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL, and the key is PLAYLIST_MODE, the same one setShuffleMode
     * writes.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId, and the share paths
     * use it for the app-name fallback text.
     */
    int shareSourceId = -1;

    /**
     * True while the track info dialog is meant to be on screen. It survives recreation through
     * the bundle and is cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * hasNewHtml compares a live-stream uri against this value. When they match, the metadata
     * fetch is skipped and empty info is shown. The value is carried across recreation in the
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * The permission chain can leave the activity for a system screen or permission prompt, so the
     * menu action (1, 2 or 3) and the row index wait here. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * starts the spinner, and the flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true for expandable playlists
     * and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * shareMenuVisible gates only the action bar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick. It starts false, so the first tick hides the current time and
     * the next one shows it again.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int rotation = -1;

    /**
     * Row to start from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever
     * of refreshList and onServiceConnected first has both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * May be replaced by a list from the playlist manager or by the service's own instance when
     * both describe the same list. Several checks therefore use isSamePlaylist rather than
     * identity.
     */
    private Playlist playlist;
    /**
     * True when the track types and files allow expansion. The playlist is then loaded and saved
     * through the manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio539570.this, contentAdLayout);
    }

    /**
     * These are non-null only between onStart and onStop. The null checks in onStart keep each
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the display using broadcast events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts that don't match the playing service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold a PlaybackState name, because valueOf throws on null
                // or an unknown name. Paused starts the time blinker, Playing resyncs the whole
                // display, Preparing resets the position to zero, and Stopped clears a real title.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        // Example: with a track title shown, Stopped blanks it. When the title
                        // already reads no_track it stays, so the idle text is not erased.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0. The seek bar and the time text
                    // move together.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app980709.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if ("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Text arriving while the service is
                // stopped and a real title is showing becomes "", which matches what the Stopped
                // state branch does.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev546104.app980709.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title. A null message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage makes setRingtone show its
     * no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * When storage access is already granted, the action runs at once and the pending fields are
     * cleared. Otherwise a rationale dialog or a direct request follows, with the menu group as
     * request code, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is clicked, so this
                                // request uses whatever action is pending at that moment.
                                ActivityCompat.requestPermissions(Audio539570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, including Cancel, drops the pending
                                // action, the same as cancelling the dialog.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), requestListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio539570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. Any other code does nothing but still
            // clears the pending fields.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, storage, playlist, item, live stream, and telephony for the ringtone type,
     * and shows a toast naming the first failure. Only then does it pass the item, the playlist
     * folder and the type to SetRingtoneService. Example: on a device without telephony,
     * TYPE_NOTIFICATION still proceeds but TYPE_RINGTONE shows the wifi message.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio539570.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio539570.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types are accepted, and anything else throws
     * IllegalArgumentException. setRingtone passes only values taken from those three cases.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = 0;
        if (type == RingtoneManager.TYPE_ALARM) {
            messageId = R.string.alarm_sound;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            messageId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            messageId = R.string.ringtone;
        } else {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(messageId);
    }


    /**
     * Set when cacheConnection connects. Every cache action checks it for null and either skips or
     * falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRequest cacheTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * The binder is expected to be a ServiceBinder whose reference yields the AudioCacheService.
     * mergeCache runs on the shared cache file name before setCurrentCache selects this activity's
     * own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio539570_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the cache request. The service reference itself is left as
            // it was.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * The views are looked up lazily by their setters and dropped in onStop (seekBar,
     * trackTitleView), so the next lookup fetches them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colors of the playback controls; the secondary color is used for inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The player logic runs in a service. This lets the player keep running after the Activity finishes.
     */
    private AudioService audioService;

    /**
     * Remember whether the background service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Remember whether the background service is binding.
     */
    private boolean serviceBinding = false;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. stopBlinkingTime
            // forces it visible again but leaves timeBlinkVisible as it was.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passes the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Save current state in a Bundle. Looked at in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);

        // items that provide current state
        if (trackInfoItem != null) {
            saved.putParcelable(EXTRA_TRACK_INFO_ITEM, trackInfoItem);
        }
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the value stored earlier is saved. A saved trackInfoItem makes onCreate treat
        // the info request as still pending.
        saved.putString(EXTRA_LAST_7_HTML, lastBadHtml);
        saved.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    saved.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        saved.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        saved.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        saved.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        saved.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        saved.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saved.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saved.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        saved.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        saved.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saved.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance. onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /************************************************************************************************
     *   Track Info Dialog
     ***********************************************************************************************/

    // Track Info Dialog
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while an info task runs. Preparing it starts the task.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    // TrackInfo display content
    private View trackInfoView;
    /**
     * Filled by bindTrackInfo or restored from the bundle, and read by onPrepareDialog to fill and
     * hide the dialog's sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null by showTrackInfo.
     */
    InfoTask trackInfoTask;

    /**
     * Keys for the instance-state bundle, each written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_LAST_7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * These are managed dialogs: each id is created once and reused until removeDialog discards
     * it, while onPrepareDialog refills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the running task and forgets the item. removeDialog then
                // discards the dialog, so a later request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // indicate that the task was canceled so it doesn't show previous info dialog
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // ask super to handle standard dialogs
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new description has been laid out,
                            // because ScrollView.scrollTo clamps to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch by item kind. Live streams use MetadataFetchTask unless the uri
            // equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
            // everything else uses StreamInfoTask. Every path ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String base = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty or
                            // null folder opens "a.mp3".
                            if (base != null && !"".equals(base)) {
                                uri = base + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException error) {
                            error.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed in
                // a posted call, outside the preparation of that same dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the title, the shoutcast block and the description are derived here. Artist, album and
     * year are always set to "", so onPrepareDialog hides those sections. The empty check compares
     * by reference with TrackInfo.empty().
     */
    void bindTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast = "";
        String artist = "";
        String album = "";
        String year = "";

        if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Morning Show" with stream title "Song X" becomes "Morning
            // Show", an empty line, then "Song X".
            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int online = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            // Five lines joined by the system line separator: online state, current and unique
            // listeners, peak, maximum and bitrate, each from a format string.
            shoutcast =
                    getString(online) + newline +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * The info tasks call this through their callbacks. The fields are cleared at once, and the
     * dialog work is posted to the handler, which was created with the activity on the main
     * thread. There the progress dialog is removed, the texts are bound, the scroll position is
     * reset, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    bindTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps of `showTrackInfo` that the track-info helpers take one by one: reset the dialog's
     * scroll, clear the pending task, clear the pending item.
     */
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void resetLoadState() {
        trackInfoItem = null;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri therefore sends a
     * live stream straight to empty info.
     */
    private boolean hasNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Builds the "listening to" text that is shared for an item.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", album "B", year "2001" give "T (A, B, 2001)".
                // Album "B" alone gives "T (B)", and no details leave "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // URL items get their uri appended after a space. Items without a title fall back
                // to the uri alone, and with neither the text stays "".
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /************************************************************************************************
     * Scroll position
     ***********************************************************************************************/

    /**
     * Attach the playlist to the list and start any pending auto play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // if no existing adapter then create new adapter and attach to list view
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as click and context-menu listener. Later
        // calls only swap its playlist, so the view keeps its layout manager and scroll.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539570));
        } else {
            // if existing adapter then just replace content
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();


        // Pending autoplay runs only with both a playlist and the service. A track starts only
        // when the service is stopped, or paused on a different list, so a paused track from this
        // list is never restarted. autoPlayTrack is consumed either way. With neither autoplay
        // request the method returns before the final clear.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app980709.extra.TRACK_INDEX";

    /**
     * The current index is set before the adapter lookup, so the list and the service both see the
     * choice. Nothing is sent when the adapter has no item at that index or the service reference
     * is null. The PLAY intent either starts the service or just switches it to the new index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = null;
        if (adapter != null) {
            playlistAdapter = (PlaylistAdapter) adapter;
        }
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        if (audioItem == null) return;

        if (audioService == null) return;

        // The Intent starts audioService if it was stopped or just sends a new track index if it was playing.
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio539570.this, audioService.getClass());
        startIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        startService(startIntent);
        // Clearing the cached view makes the next setTrackTitle fetch it again, and
        // updatePlaybackUi then treats the title as unset and takes the service's now-playing
        // text.
        trackTitleView = null;
        // Reached with a live service reference but serviceBound false after the connection
        // reported a disconnect. Binding with the same intent lets onServiceConnected refresh the
        // display, while an existing binding refreshes it at once.
        if (!serviceBound) {
            // bind to the service if it isn't bound yet
            serviceBinding = true;
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Remembers the position of the first visible item across activity restarts.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls
     * there. It has no effect before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * playback state name and current index under separate keys. commit writes them synchronously
     * before onPause or the refresh continues.
     */
    private void saveScrollState() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    listIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", listIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * A service list that is a different playlist stops this method early, so audioList is neither
     * changed nor handed over. With no service list, only the hand-off at the end happens.
     */
    private void syncPlaylistFromService(Playlist audioList) {
        if (audioService != null && audioList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // `isIdentical` decides whether the service already holds this exact list. In that
                // case only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(audioList)) {
                        return;
                    }
                    // The service's index is used only if it still points at the playing item.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service list says index 4, but row 4 is not the service's
                    // current item, so the item is searched in audioList by value and then by uri.
                    // Index -1 is left unapplied because isValidIndex rejects it.
                    if (!(position != -1 && AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = audioList.indexOf(audioItem);
                            if (position == -1) {
                                // same item might have a different title
                                position = audioList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (audioList.isValidIndex(position)) {
                        audioList.setCurrentIndex(position);
                    }
                }
                audioList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(audioList);
            audioService.errorCount = 0;
        }
    }

    /**
     * False while the cache service is unbound or the name is empty. Otherwise the service turns
     * the stored name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /*
     ********************************************************************************
     * Time and control
     ********************************************************************************
     */

    private Runnable progressRunnable = new Runnable() {
        // Runs every 1000 ms while the service reports playing and stops rescheduling itself once
        // it is not. Nulling seekBar in onStop also ends the chain. A position of -1 shows 0:00,
        // and ProgressBar.setProgress clamps -1 to 0.
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                String timeString;
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reset the current time to 0:00 and the progress bar to 0.
     */
    private void resetProgressDisplay() {
        // Finds the seek bar again when onStop has dropped it, so a Stopped broadcast can still
        // reset it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when this activity's list is the same playlist the service currently holds.
     * Broadcast filtering, the play/pause buttons and the seek listener all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reset the current time and seek bar based on the state of the audio service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call. With another list playing or no service,
        // everything is reset to idle and the list redrawn. Otherwise the maximum, the position
        // and both times are taken from the service, and the tick is started while playing.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                // Nothing from this playlist is playing, so disable the seek bar and reset the display.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Synchronize the seek bar with the playback state.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set before the position, so the new position is not clamped
                    // to the previous track's length.
                    seekBar.setMax(audioService.getDuration());
                    // A title from a broadcast is kept unless the cached view was cleared, which
                    // playTrack and onStop do, or the title still reads no_track.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int seekPosition = audioService.getCurrentPosition(); // media time
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    seekPosition = audioService.getDuration();
                    timeString = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Allow seek with a SeekBar.OnSeekBarChangeListener.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // intentional ignore
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // intentional ignore
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressToSeek, boolean fromUserInteraction) {
                        // ignore progress changes that did not result from user interaction
                        if (fromUserInteraction) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progressToSeek);
                                }
                                setCurrentTimeText(TimeFormatter.format(progressToSeek));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                // set the play and pause buttons based on current state
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until the current time view has been found, and otherwise leaves it visible
     * after stopping the blinker.
     */
    private void stopBlinkingTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both time setters look their view up only once and skip silently when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String seekString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seekString);
        }
    }

    private void setTotalTimeText(String seekString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(seekString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved even if the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A playing service counts as playing here only for this list, so another list's playback
     * shows the play button. Exactly one of play and pause is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands the service this list and sends the current index, or 0 without a list. Prev and
     * next go to the service only while it plays this list. Otherwise only the local index moves
     * and the list is redrawn, so the next play starts from the new row.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) return;

            // The Intent starts audioService if it was stopped or just resumes it if it was paused.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            intent = new Intent(audioService.getPlayAction(), null, Audio539570.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, playlist!=null ? playlist.getCurrentIndex():0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;

            intent = new Intent(audioService.getPauseAction(), null, Audio539570.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;

            intent = new Intent(audioService.getStopAction(), null, Audio539570.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio539570.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio539570.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio539570.this, text, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap flips between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Applies the mode to the service, the playlist, the icon and the preference file, which
     * getRepeatMode reads first. The toast appears only for a non-empty message, so the menu
     * entries, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when it
     * does not already share the local order, so the same list is not put into two different
     * orders. Turning it off only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.sharesShuffleOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE recolors whatever drawable the button already holds. The other modes reset the icon
     * and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // shuffle is off -- secondary color
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // shuffle is on -- primary color
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon, and ALL_TRACKS reuses the plain repeat icon in the primary
     * color. The last setColorFilter call decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    // mode is off -- secondary color ic_repeat_black_24dp icon
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // mode is one -- primary color ic_repeat_one_black_24dp icon
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // mode is all -- primary color ic_repeat_black_24dp icon
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
    ********************************************************************************
    * Options menu in action bar.
    ********************************************************************************
    */

    private MenuItem refreshMenuItem;

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon. The refresh item survives
        // only when needRefreshAction is set, and it is kept in refreshMenuItem so the spinner can
        // be attached. A spinner requested before the menu existed starts here.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // add the refresh action for expandable playlists
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start progress indicator if progress was running before the menu was created
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll state, then re-expands. The shuffle entries leave handled
        // false, so super also sees them. The repeat entries count as handled only with a
        // playlist, and stop sends the service's stop action if it is bound.
        boolean handled = false;
        Intent intent;

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            saveScrollState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            // Make an intent to share what is playing.
            String content = "";
            // Example: the service playing "Song" from an http uri gives the listening_to text for
            // "Song", then a space, then the uri. Without a service track, the current row is
            // described through describeNowPlaying, and an empty result falls back to the app
            // name.
            if ((audioService != null) && (audioService.hasTrack())) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                    content = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isUrl())) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                content = describeNowPlaying(playlist.getCurrentItem());
            }
            if (content.length() == 0) {
                content = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(Audio539570.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio539570.this, audioService.getClass()));
            }
            handled = true;
        }

        // ask the system to handle the event after doing our own stuff
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries come from getShuffleMode and getRepeatMode, so they reflect the
        // preference file rather than only the playlist.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Calling super after populating the menu is necessary here to ensure that the
        // action bar helpers have a chance to handle this event.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connect the audioService to the foreground activity so logic can be shared.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // After the display refresh, the lists are reconciled. An empty service takes this list,
        // and the same playlist makes this activity adopt the service's instance so both share one
        // object. A different, non-empty list is left alone. Pending autoplay then starts without
        // the stopped-or-paused check that refreshList applies.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = null;
                        if (adapter != null) {
                            playlistAdapter = (PlaylistAdapter) adapter;
                        }
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, and audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Request codes 1 to 3 are the menu groups, each finishing with setRingtone on the pending row
     * once the first result is granted. Any other code goes to super. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the write-settings screen, canWriteSettings is asked again instead of
     * reading resultCode. If granted, the stored action moves on to the storage step, and
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        {
            saveScrollState();
        }
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, the manager's stored status decides what happens. EXPANDED triggers a
     * new expansion, and SAVED reloads with a one-day limit: 1 × 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio539570_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long refreshInterval = 1 * 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(refreshInterval);
            }
        }
    }

    /**
     * Asks the manager to load the playlist file with the given maximum age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.LOAD", null, this, Audio539570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }

    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app980709.extra.PLAYER_TYPE";

    /**
     * Binding happens only when the playback service is neither bound nor binding, and the same
     * flags also guard the cache binding. All receivers register with localBroadcastManager, which
     * onCreate sets up first. The closing updatePlaybackUi shows the idle state until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // start and bind the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev546104.app980709.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // register a receiver for audio events
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980709.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register a listener for playlist loader events
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // update the user interface based on the current playback state
        updatePlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Both services
     * are then unbound, the receivers unregistered and the cached views dropped, so onStart
     * rebuilds everything.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio539570_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending at stop is undone too, and `serviceBinding` is reset so that
        // `onStart` binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // unregister the receiver for playlist loader events
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running info task and drops the service reference before super tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        // abort getting track info and clean up resources
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list is parked in the manager's static slot before the SAVE request starts, because the
     * manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.SAVE", null, this, Audio539570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // hand the playlist to the manager so it can be saved
        Audio539570_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Parks a playlist built from the key, the modes and this class's name in the manager, then
     * passes the four resource array ids and asks for a save after expanding. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539570_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_RSS_FEED;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // hand the playlist to the manager so it can be expanded
        Audio539570_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539570_track_files);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539570_track_titles);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539570_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539570_track_types);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Without a menu item yet, the request is only remembered through startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's action view shows progress while set and is cleared at the end.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a spinner hidden before the menu existed never
     * appears later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The file name is shared by the load, save, expand and autoplay-reload requests, and the feed
     * key identifies the playlist built by the expanders.
     */
    private static final String PLAYLIST_FILENAME = "Audio539570_playlist.json";
    private static final String PLAYLIST_RSS_FEED = "Audio539570/playlist_5";
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the current
     * toast instead of queueing another one.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the swatch has no primary color, so the controls' background is left alone.
     * applyTheme still runs and resolves its own defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(secondaryColor);
    }

    /**
     * A color of -1 takes the primary color from the toolbar theme. When that theme attribute
     * resolves to 0, primaryColor keeps its earlier value, 0xdfffffff at first. The secondary
     * color starts equal to the primary and is derived from the theme when one exists. The
     * transport controls and times get the primary color, and the two mode indicators the
     * secondary.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets up the views, restores the saved state and loads or builds the playlist.
     *
     * @param savedInstanceState A Bundle object containing the Activity's previous state, if available; otherwise null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // localBroadcastManager is set first because onStart registers every receiver with it. The
        // music controls are inflated from their stub before any button lookup, so the listeners
        // can attach.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539570_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With `View.NO_ID` the inflated layout keeps its own id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAppNameId(this);
        }

        // True when the info dialog was showing or an info fetch was still running. It makes the
        // playlist load below use a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent launcher = getIntent();
        if (launcher != null) {
            // Only the autoplay row is read from the launch intent. autoPlayFirst always starts
            // false.
            autoPlayTrack = launcher.getIntExtra("AutoPlayTrack", -1);
            launcher.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With the manager idle, an expandable list is loaded through the manager, and its answer
        // arrives at PlaylistManagerReceiver. A fixed list is built from the four resource arrays
        // right here and shown at once.
        if (!Audio539570_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading or expanding, so load or build the playlist now
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539570_track_types, R.array.Audio539570_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long refreshInterval = (!showingTrackInfo && !trackInfoPending) ? 1 * 24 * 60 * 60 * 1000 : 0; // 1 day
                loadPlaylist(refreshInterval);
            } else {
                // build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_RSS_FEED;
                expander = expander.withResources(this, R.array.Audio539570_track_files, R.array.Audio539570_track_titles, R.array.Audio539570_track_descriptions, R.array.Audio539570_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // the playlist is being loaded or expanded right now
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are derived from the
                // resource arrays. After recreation they come from the bundle, and an ongoing
                // expansion brings the spinner back.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539570_track_types, R.array.Audio539570_track_files);
            }
            if (Audio539570_PlaylistManager.isExpanding(this)) {
                // wait for the expanded broadcast
                showRefreshAction();
            }
        }

        // set hardware volume to control audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio539570.this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Display.getRotation returns one of the Surface.ROTATION_* constants.
            rotation = display.getRotation();
        }

        // Tints the controls with theme colors right away; onToolbarSwatchReady can recolor them
        // later.
        applyTheme(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads all of its state through this reference, so it must point at the live
         * activity before execute is called.
         */
        Audio539570 activity;

        /**
         * Walks every row, checking isCancelled between rows so the cancel in onStop takes effect.
         * Pinned entries lose their download mark when caching is off or the file is gone.
         * DOWNLOADED entries become pinned or NONE. With the service bound, queued entries start
         * when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the
         * current row takes the service's state. The result tells whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean downloadListChanged = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                final boolean downloadEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service is not playing, an empty item stands in as the
                    // current one, so no row matches it.
                    AudioItem currentItem = (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int maxTracks = activity.playlist.size();
                    for (int i = 0; ((i < maxTracks) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {
                                    // the file must still exist
                                    if (!(downloadEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        downloadListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    if (downloadEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.NONE);
                                    }
                                    downloadListChanged = true;
                                }
                                // newState is read from the cacheItem object fetched at the start
                                // of this row's check.
                                CacheItem.DownloadState newState = cacheItem.state;
                                if (autoDownloadEnabled && newState == CacheItem.DownloadState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((newState == CacheItem.DownloadState.PLAYING) || (newState == CacheItem.DownloadState.STREAMING)) {
                                    // only the current item of the playing playlist can be playing
                                    if ((!isPlayingPlaylist) || (!isCurrentItem)) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.STOPPED);
                                        downloadListChanged = true;
                                    }
                                }
                            }
                            if ((isPlayingPlaylist) && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.PLAYING);
                                    }
                                    downloadListChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.PAUSED);
                                    downloadListChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service only the cached files are checked
                    int maxTracks = activity.playlist.size();
                    for (int i = 0; ((i < maxTracks) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {
                                    if (!(downloadEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        downloadListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    if (downloadEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.DownloadState.NONE);
                                    }
                                    downloadListChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return downloadListChanged;
        }

        /**
         * The list is redrawn only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object status) {
            Boolean downloadListChanged = (Boolean) status;
            if (!isCancelled()) {
                if (downloadListChanged) {
                    if (activity.recyclerView != null) {
                        // redraw the list
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, and the answer comes back in
     * onActivityResult. Cancel or dismissing drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        final String title = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app980709"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(title, requestListener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports a
     * device without it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

}
