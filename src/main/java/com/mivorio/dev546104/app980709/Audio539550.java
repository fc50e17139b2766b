/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and plays it through a bound AudioService. Playback is driven by intents sent
 * to that service, and the screen reads back the service's state. The playlist is either built at
 * once from resource arrays or, when it must be expanded, loaded and expanded by
 * Audio539550_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so service references are only usable between those
 * calls. Shuffle and repeat modes are stored in shared preferences and pushed to both the local
 * playlist and the service's copy. Each row's context menu offers track info, ringtone setting
 * behind permission prompts, cache downloads and sharing.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev546104.app980709.Playlist.RepeatMode;
import com.mivorio.dev546104.app980709.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and receives row clicks and row context-menu
 * requests from PlaylistAdapter, so all user actions on the list and the controls enter through
 * this class.
 */
public class Audio539550 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    private static boolean analyticsEnabled = true;

    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once through
     * AppInfo.getAppNameId, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int appInfoId = -1;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Permission requests
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, this carries one ringtone request across permission
     * dialogs and system screens until a result arrives; -1 in either field means nothing is
     * pending. The type values 1, 2 and 3 mean ringtone, notification sound and alarm sound, and
     * they also serve as the permission request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart, so the initializer only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private android.widget.Toast toast = null;

    /**
     * Both colours are replaced by applyThemeColor, which onCreate calls at its end and
     * onToolbarSwatchReady calls again once toolbar colours are known; accent tints active
     * controls, inactive tints the shuffle and repeat indicators when off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only when onToolbarSwatchReady receives a background colour other than -1, and then also
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true when audioConnection connects; serviceBinding turns true when
     * bindService is called and stays true until onStop. onStart binds only when both are false,
     * and onStop unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Mirrors the text last put in the title view; it is saved in instance state, and updateUi and
     * the Stopped handling compare it with the no_track string to decide whether the title needs
     * replacing.
     */
    private String statusText;

    /**
     * Filled from the binder in audioConnection and set to null in onDestroy; callers check it for
     * null before use, since it is absent until the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceBound and audioCacheService are set by cacheConnection; while the cache service
     * is unbound, download and delete requests are sent as intents that start the service instead
     * of direct calls.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * These four flags gate both the context-menu entries offered and the handlers that act on
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;

    /**
     * The trackInfo fields hold the text shown in the track info dialog; showTrackInfo fills them,
     * and they are saved and restored through instance state so the dialog can be shown again
     * after recreation with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while progress dialog 3 is up; it is set before
     * showDialog(3), cleared when a result arrives or the fetch is cancelled, and a non-null value
     * in saved state marks the new instance as restoring.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave no data; a stream with this uri is not
     * fetched again and shows title-only info at once. Declared volatile so a write from the fetch
     * callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service; the
     * playlist then arrives asynchronously, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 if the service is idle;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept across a configuration change and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item that carries a spinner while the playlist expands; when the spinner is
     * requested before the menu exists, startProgressWhenReady remembers the request until
     * onCreateOptionsMenu applies it.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu at all; it is true
     * only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should show content; onPrepareDialog leaves the dialog
     * unfilled when false, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the playlist; onServiceConnected may replace it with the service's
     * own instance when both describe the same playlist, so that both then share one object.
     */
    private Playlist playlist;

    private CacheRequest cacheRequest;

    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by the blinker runnable on each run to alternate the elapsed-time text between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread;
     * showTrackInfo and the fetch error paths use it to get back there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, either by refreshList or by onServiceConnected, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the address
     * for URL tracks, and wraps the result in the listening_to string. For example title Song,
     * artist A, no album and year 1999 gives "Song (A, 1999)". A track with no title falls back to
     * its uri, and a null track gives an empty argument.
     */
    private String nowPlayingText(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and commas go only between parts that are present, so album alone
                // gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }

                    title += ")";
                }

                // URL tracks get their address added after a space, so a shared message still
                // points at the stream.
                if (track.isUrl()) {
                    String url = track.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }

                result = title;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request, then checks write access to external storage. If access is missing it
     * either explains first through a confirm dialog or asks directly; the permission request code
     * is the ringtone type, which onRequestPermissionsResult maps back. If access is already
     * granted, the ringtone is set at once and the pending fields are cleared here.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Show message explaining to the user why they have to grant the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Alert the user
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this one listener to both buttons, so the
                        // button id decides between asking again and dropping the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the ringtone permission again.
                                ActivityCompat.requestPermissions(Audio539550.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Dialog was closed/canceled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // Cancel the pending action
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending action
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener,
                        cancelListener);
            } else {
                // Request the ringtone permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the local codes 1, 2 and 3 to the RingtoneManager types; any other code sets
            // nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Only this immediate path clears the pending fields here; the asynchronous paths
            // clear them in the dialog listeners or in onRequestPermissionsResult.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; callers pass 86,400,000 (one day) or 0. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.LOAD", null,
                this, Audio539550_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539550_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result callback of the info tasks. It drops the task references at once, then posts to the
     * main-thread handler, where it removes progress dialog 3, builds the title and stream
     * statistics text, resets the scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    // The shared TrackInfo.empty() instance is compared by identity and treated
                    // like null: the dialog then shows only the item title with no statistics
                    // section.
                    if (result == null || result == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty stream title is placed after a blank line below the item
                        // title, using the platform line separator.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted by its own string resource.
                        shoutcastInfo =
                                getString(
                                        result.online == 0
                                                ? R.string.metadata_status_offline
                                                : R.string.metadata_status_online) + lineEnd +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + lineEnd +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on, then updates the indicator, stores the mode name in preferences and
     * shows the message if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only if it does not already share the local playlist's
            // shuffle order; with no local playlist it is always shuffled.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null
                    ? !audioServicePlaylist.sharesShuffleOrder(playlist)
                    : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum constant name, which savedShuffleMode turns back with
                // valueOf; commit writes synchronously before returning.
                edit.putString(STATE_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the current icon with the accent colour; the other modes reset the
     * shuffle drawable and tint it with the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.
                            setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.
                            setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * mode name in preferences, and shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Save the repeat mode to the player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Save the repeat mode to the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATE_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and
     * the tint marks whether repeat is active (accent) or off (inactive).
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.
                            setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.
                            setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the effective modes through shuffleMode and repeatMode, so stored preferences win over
     * the playlist and service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(shuffleMode());
        updateRepeatIndicator(repeatMode());
    }

    /**
     * The same click listener is attached to both OK and Cancel, so callers must branch on the
     * button id; the cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when playback is running and the service holds this playlist; otherwise
     * play is shown. The button views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the full file path of a cached entry and checks the file on disk;
     * false when the cache service is not bound or the path is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite is false. The confirm button opens the system screen that
     * grants this app write access to system settings, with request code 50; onActivityResult
     * resumes the pending ringtone request from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        // Alert the user
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the system permission activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri tells the settings screen which app's switch to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app980709"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Dialog was closed/canceled
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        // Cancel the pending action
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancel the pending action
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener,
                cancelListener);
    }

    // Keeps the service's playlist in step with a newly loaded copy of this playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service alone when its queue matches neither the current local playlist nor
        // the new one, since it is then playing something else. Otherwise it finds the service's
        // current track in the new playlist, copies the playback state, installs the new playlist
        // and resets the error count. With no queue at all, the new playlist is installed
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.logState();
                if (!queue.isIdentical(playlist)) {
                    if (!queue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the queue's current index still points at the item the service is
                    // playing, that index is reused; if not, the item is looked up in the new
                    // playlist by identity and then by uri. For example, queue index 3 with a
                    // different engine item leads to a search that might yield 5.
                    int currentTrack = queue.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSame(queue.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem engineItem = audioService.getCurrentItem();
                        if (engineItem != null) {
                            currentTrack = newPlaylist.indexOf(engineItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(engineItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the reused toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 asks for the primary colour of the toolbar theme; if no toolbar theme
     * resolves, accentColor keeps its previous value. inactiveColor is the theme's secondary
     * colour relative to the accent, or the accent itself. Transport buttons and time texts get
     * the accent; shuffle and repeat get the inactive colour until the update indicator methods
     * re-tint them.
     */
    private void applyThemeColor(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                accentColor = titleColor;
            }
        } else {
            accentColor = titleColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index gives an
     * item. Live streams are refused, and the ringtone type is refused on devices with no phone
     * radio. Otherwise SetRingtoneService is started with the item, the playlist's asset folder
     * and the type. Each refusal shows a long toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up lazily and caches it; onStop does not clear this reference,
     * unlike titleText.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Marks the index as current on the local playlist, then needs both an adapter item and a
     * connected service. It installs this playlist in the service, resets the error count, turns
     * auto-play off and starts the service with its play action and the index. If the service is
     * not bound yet, the same intent is used to bind it; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updateUi fetch fresh now-playing text, since
            // its title refresh runs when titleText is null.
            titleText = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Lower-cases the type label and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers must pass only those.
     */
    private String ringtoneLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so saved state and
     * later comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Seeds the manager with a playlist built without resource entries but carrying the key,
     * current modes and owner class, then passes the resource array ids so the service can expand
     * and save it. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539550_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.
                PlaylistExpander(this);
        builder.key = "Audio539550/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.ownerClass = getClass().getName();
        Audio539550_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539550_track_files);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539550_track_titles);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539550_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539550_track_types);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539550_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, then scrolls back to the
     * saved row. With both playlist and service present it handles pending auto-play: a requested
     * track, or track 0 when autoPlayPending is set. Without a service the flags stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio539550));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play starts only when the service is stopped or paused on another playlist;
                // for example, a service paused on this same playlist keeps its position and is
                // not restarted.
                if ((audioService.isStopped()
                        || (audioService.isPaused() && !playlistLoaded))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playlistLoaded = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if ((audioService.isStopped()
                        || (audioService.isPaused() && !playlistLoaded))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * App-private preferences shared by name, holding the shuffle and repeat modes; list position
     * and playback state go to getPreferences instead, which is scoped to this activity.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", MODE_PRIVATE);
    }

    /**
     * savedRepeatMode returns OFF when nothing was stored, so the playlist and service fallbacks
     * run only if preferences() yields null.
     */
    private RepeatMode repeatMode() {
        RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private ShuffleMode shuffleMode() {
        ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private RepeatMode savedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(
                    STATE_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private ShuffleMode savedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                    STATE_PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved; does nothing until the
     * layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (the layout manager
     * reports -1), together with the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.
                                putString(STATE_PLAYSTATE, playlist.playbackState.name());
                        editor.putInt(STATE_PLAYLIST_POSITION, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 no runtime write-settings grant exists, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Devices whose phone type is NONE cannot use a ringtone; if no TelephonyManager is available
     * the device is assumed to have phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only the fully mounted state counts; read-only or removed storage returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the spinner layout on the refresh item, or records the request for onCreateOptionsMenu
     * when the menu has not been built yet.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request, so a later menu rebuild does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, then branches on whether the service holds this playlist. If it does,
     * the bar is enabled and set from duration and position, the title is refreshed when missing,
     * the times are shown and a one-second refresh loop starts while playing. If not, everything
     * resets to the idle state and the rows are redrawn.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum and progress use the same units as getDuration and
                    // getCurrentPosition, and TimeFormatter formats both.
                    seekBar.setMax(audioService.getDuration());

                    String titleStr = null;
                    // The title is replaced only when the view reference was dropped or the status
                    // is empty or no_track, so an error message set by the ERROR broadcast is not
                    // overwritten here.
                    if (titleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        titleStr = audioService.getNowPlayingText();
                        setTrackTitle(titleStr);
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the position is unknown and is shown as 0:00; duration uses the
                    // same rule below.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        titleStr = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        titleStr = "0:00";
                    }
                    setCurrentTime(titleStr);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        titleStr = TimeFormatter.format(totalTime);
                    } else {
                        titleStr = "0:00";
                    }
                    setTotalTime(titleStr);

                    if (audioService.isPlaying()) {
                        // Starts the refresh loop; progressUpdater re-posts itself every 1000 ms
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only user drags seek, and
                // only while this playlist is loaded, though the elapsed time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.SAVE", null,
                this, Audio539550_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", "Audio539550_playlist.json");

        Audio539550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The blinker may have left the time text invisible, so it is made visible again after
     * stopping.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These overrides give the base activity fixed answers: parent class names from a string
     * array, parent reachability from the shared helper under the "material" key, the main layout,
     * analytics labels, toolbar on, not a detail screen, and no custom window colour.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539550_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keys fall into three groups: AutoPlayTrack is read from the launch intent extras; the track
     * info, status, progress and expandable keys go into the instance-state bundle; list index,
     * play state and position go to getPreferences, and the two mode keys go to preferences().
     * Changing a value loses data already stored under the old key.
     */
    private static final String
            STATE_AUTO_TRACK = "AutoPlayTrack",
            STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo",
            STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
            STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
            STATE_TRACK_INFO_YEAR = "TrackInfoYear",
            STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            STATE_TRACK_INFO_DESC = "TrackInfoDescription",
            STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY",
            STATE_STATUS_TEXT = "StatusText",
            STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
            STATE_LAST_BAD_HTML = "LastBad7Html",
            STATE_PROGRESS = "StartProgressWhenActionReady",
            STATE_NEED_REFRESH = "NeedRefreshAction",
            STATE_EXPANDABLE = "PlaylistIsExpandable",
            STATE_LIST_INDEX = "listIndex",
            STATE_PLAYSTATE = "playerState",
            STATE_PLAYLIST_POSITION = "currentTrack",
            STATE_PLAYLIST_MODE = "PLAYLIST_MODE",
            STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Order of setup: inflate the controls stub, wire the buttons, build the list, restore saved
     * fields, read the auto-play track, then start or build the playlist. Volume keys, the ad, the
     * display rotation and the theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539550_activity_title);

        //
        // MUSIC CONTROLS
        //

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // later looks up as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(
                R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(
                R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //
        // ACTIVITY CONTENT
        //

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls recyclerView without null checks
        // in several places.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameId(this);
        }

        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.
                    getBoolean(STATE_TRACK_INFO_SHOWING);

            lastBadHtml = savedInstanceState.
                    getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.
                    getParcelable(STATE_GETTING_TRACK_INFO);
            // A fetch that was running when state was saved marks this instance as restoring,
            // which forces a fresh playlist load below.
            restoring = (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.
                    getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.
                    getBoolean(STATE_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(STATE_AUTO_TRACK, -1);

            startIntent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Auto-play of track 0 is never pending after creation; only an explicit autoPlayTrack
        // from the intent starts playback.
        autoPlayPending = false;

        // Initialize playlist state the first time
        if (!Audio539550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio539550_track_types,
                    R.array.Audio539550_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while track
                // info is showing or being fetched.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoring) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, before onStart binds the service.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio539550/playlist_0";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Audio539550_track_files,
                        R.array.Audio539550_track_titles,
                        R.array.Audio539550_track_descriptions,
                        R.array.Audio539550_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = shuffleMode();
                builder.repeatMode = repeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is still working: a fresh instance recomputes the expandable flag, while
            // a restored one keeps the saved flags. The result arrives through the receiver that
            // onStart registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539550_track_types,
                        R.array.Audio539550_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio539550_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the volume buttons adjust the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    /**
     * Keeps share pinned as an action with its icon, or removes it. The refresh item is kept only
     * for expandable playlists, and a spinner requested before the menu existed is applied now.
     * Finally it delegates to the base class overload with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the progress shown while info is fetched.
     * Each is created once and refilled by onPrepareDialog on every show, and removeDialog(3)
     * discards the progress dialog so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is running; once a result has arrived the
                        // callback has already cleared infoTask and removes the dialog itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it copies the saved text fields into the view, hiding each heading, rule and
     * text trio whose value is empty. For dialog 3 it starts the fetch for gettingTrackInfo.
     * Preparing dialog 3 is what launches the fetch, so showDialog(3) must follow setting
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Without the showing flag or an inflated view the dialog keeps whatever content
                // it had.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content, restoring the saved offset, which is 0 for newly fetched
                            // info.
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
                break;

            // Picks the fetcher by item kind: a live stream uses MetadataFetchTask unless its uri
            // already failed, an asset uses AssetInfoTask on the opened asset file, and anything
            // else uses StreamInfoTask on the uri. With no item the progress dialog is simply
            // removed.
            case 3:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;

                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo result) {
                                    // A failed live-stream fetch records the uri, so the next
                                    // request for it skips the network and shows title-only info.
                                    if (result == null || result == TrackInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                AssetManager assetManager = getAssets();
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist's asset folder, if set, prefixes the file name; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetManager.openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posting defers removal until after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the sub-menu entries that match the effective modes; any shuffle mode other than
     * SEQUENTIAL counts as on, and an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = shuffleMode();
                MenuItem shuffleItem = null;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = repeatMode();
                MenuItem repeatItem = null;
                switch (mode) {
                    case OFF:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service's now-playing text plus the stream address, or from
     * the local playlist's current item, falling back to the app name. Shuffle entries leave
     * handled false, so the base class also sees them, and repeat entries are ignored without a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleStr = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (titleStr != null && titleStr.length() > 0 &&
                            !titleStr.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleStr);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expansion so refreshList can return to the same
            // row once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onCreateRowContextMenu adds every entry with the row position as item id and an action code
     * as group id, so the codes here must stay in step with it. An item id of -1 does not come
     * from a row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem trackAudioItem = null;
        switch (item.getGroupId()) {
            // gettingTrackInfo must be set before showDialog(3), because preparing that dialog
            // reads it to start the fetch.
            case 6: {
                if (playlist != null) {
                    trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null) {
                        gettingTrackInfo = trackAudioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Restart: on the service's current track it seeks to 0 and clears the stored cache
            // progress; on another track it only clears the stored progress, and only when the
            // cache service is bound. Rows are redrawn when anything was reset.
            case 18: {
                boolean progressReset = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause and stop act only on the service's current track of this playlist; both reset
            // the error count and turn auto-play off before sending the action.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null) {
                        audioCacheService.cancelDownload(trackAudioItem.uri);
                    }
                }
                break;

            // With the cache service unbound, an intent starts it with the delete action for the
            // uri; once bound the call is made directly. Download and download-and-play use the
            // same two routes.
            case 19:
                if (playlist != null) {
                    trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI",
                                    trackAudioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(trackAudioItem.uri);
                        }
                    }
                }
                break;

            case 15:
            case 14: {
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: {
                if (playlist != null) {
                    trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null) {
                        if (trackAudioItem.isDownloadable()
                                && !trackAudioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI",
                                        trackAudioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(trackAudioItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            // Download and play: builds an AudioService play request for this track, carrying the
            // playlist id, manager prefix, title and a nested request that reloads the playlist
            // file. It is wrapped as a PendingIntent so the cache service can start playback after
            // the download even if this screen is gone. IdGenerator supplies fresh request codes
            // so separate PendingIntents are not merged.
            case 11: {
                if (playlist != null) {
                    trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null && trackAudioItem.isDownloadable()
                            && !trackAudioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist queue = playlist;
                        String trackTitle = trackAudioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev546104.app980709.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_ID",
                                    queue.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539550_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980709.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio539550_PlaylistManager.createLoadIntent(this,
                                "Audio539550_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev546104.app980709.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));

                        PendingIntent playTrackIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // PendingIntent.getService can return null, in which case the download is
                        // not started and an error toast is shown instead.
                        if (playTrackIntent != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI",
                                        trackAudioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT",
                                        playTrackIntent);
                                startService(intent);
                            } else {
                                audioCacheService.download(trackAudioItem.uri,
                                        false, true, playTrackIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // The ringtone codes 1, 2 and 3 share one flow: write-settings access is asked for
            // first when missing, then requestRingtonePermission handles storage access; the code
            // passes through as pendingRingtoneType.
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            // nowPlayingText never returns null, so intentText has a value whenever a track was
            // found; the share intent starts only when one was built.
            case 4: {
                String intentText = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        trackAudioItem = playlist.getItem(trackIndex);
                        if (trackAudioItem != null) {
                            intentText = nowPlayingText(trackAudioItem);
                            if (intentText.length() == 0) {
                                intentText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentText);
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
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play installs the local playlist in the service and plays its current index, or 0 without a
     * playlist. Previous and next move the service when it holds this playlist; otherwise they
     * only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev546104.app980709.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }

                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles between the two shuffle modes and announces the new state with a toast.
                case R.id.indicator_shuffle: {
                    ShuffleMode mode = shuffleMode();
                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast.
                case R.id.indicator_repeat: {
                    RepeatMode mode = repeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so refreshList can
     * scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    // Handle the results from permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1 to 3 come from requestRingtonePermission and pick the ringtone type; an
        // empty results array means the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the results array is empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the results array is empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the results array is empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Ignore all other requests
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. With access now granted, the
     * pending request goes on to the storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Did we come back from apps settings with permission granted?
         */
        if (requestCode == 50) {
            // Check for permission after returning from app settings before continuing
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Continue making the ringtone request
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Cancel the pending action
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, SAVED reloads with a
     * one-day maximum age (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio539550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /*
     * Save the state of the app.  It may be destroyed and then restarted later if there isn't
     * enough memory for the user to switch back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is read live only while the info dialog is showing; otherwise the key
        // is left out and onCreate restores 0.
        super.onSaveInstanceState(state);

        if (gettingTrackInfo != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        state.putBoolean(STATE_PROGRESS, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        state.putBoolean(STATE_EXPANDABLE, playlistExpandable);

        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the player type, binds the audio and cache services once, and registers each
     * receiver once. updateUi then shows the idle state until audioConnection reports in.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action carries player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.mivorio.dev546104.app980709.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound alongside the audio service and unbound with it in
            // onStop, under the same flags.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter playFilter = new IntentFilter("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED");
            playFilter.addAction("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED");
            playFilter.addAction("com.mivorio.dev546104.app980709.broadcast.TRACK_CHANGED");
            playFilter.addAction("com.mivorio.dev546104.app980709.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev546104.app980709.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateUi();
    }

    /**
     * A background of -1 means no colour was extracted and leaves the controls bar as it is;
     * titleColor -1 is passed on so applyThemeColor falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services and unregisters the three receivers. Dropping the title
     * and seek bar references makes later calls look the views up again and lets the progress loop
     * stop. Finally the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio539550_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone as well; serviceBinding is reset too, so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI and blinks the time while
     * this playlist is paused. A non-empty service queue for the same playlist replaces the local
     * copy, so both share one object; an empty or missing queue receives the local playlist
     * instead. Pending auto-play runs last, followed by the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                // A non-empty queue of a different playlist is left untouched, so the service
                // keeps playing it.
                if (queue != null && queue.size() != 0) {
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;

                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it calls mergeCache with the shared cache file name and then setCurrentCache with
     * this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio539550_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Moves the seek bar and elapsed time to the current position and re-posts itself every 1000
     * ms while playing. It ends once playback pauses or stops, or once onStop has cleared seekBar;
     * a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentText = null;

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED carries a
     * PlaybackState name and updates buttons, time, blinking and title before redrawing the rows.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app980709.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980709.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updateUi restarts the one-second progress loop for the new playback.
                    case Playing: {
                        updateUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app980709.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev546104.app980709.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app980709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.
                        getStringExtra("com.mivorio.dev546104.app980709.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text received while stopped is blanked when
                // the title is not no_track, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app980709.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app980709.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, sync it
     * into the service, redraw the list and indicators, and reinstall it in the service when that
     * service had no playlist or this one. LOADED also saves it, refreshes the UI and restarts
     * blinking when paused. NOT_LOADED starts an expansion. EXPANDED and an ERROR_EXPANDING status
     * hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Evaluated before the playlist field is replaced, so the comparison is against
                // the previous local playlist.
                boolean playlistPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = shuffleMode();

                Playlist loadedPlaylist = Audio539550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Saved straight away so the file holds the playlist with the modes just
                    // applied.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean playlistPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = shuffleMode();

                Playlist loadedPlaylist = Audio539550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(extra)) {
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
     * Background reconciliation of cache entries with files on disk and with the player's state;
     * the activity field must be set before execute, because doInBackground reads through it. It
     * returns whether any entry changed, so onPostExecute redraws only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio539550 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean syncedChanges = false;
            if ((activity.playlist != null && activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, each track goes through these checks: pinned entries
                // whose file is missing lose their downloaded mark; DOWNLOADED entries are
                // confirmed or reset to NONE; QUEUED entries start downloading when auto-download
                // is on; PLAYING or STREAMING entries that are not the current track become
                // STOPPED. The current track is then marked STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when another playlist plays, so matches fails for
                    // every track and none is treated as current.
                    AudioItem currentTrack = (playlistPlaying ? activity.audioService.
                            getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // Cancellation is checked once per track, so onStop stops the loop at the
                        // next track boundary.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;

                            boolean isPlayingTrack = trackItem.matches(currentTrack);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    // With caching disabled exists stays false, so every pinned or
                                    // downloaded entry is treated as missing its file.
                                    if (cacheEnabled) {
                                        exists = activity.isCachedFilePresent(cacheItem.path);
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        syncedChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        exists = activity.isCachedFilePresent(cacheItem.path);
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.DownloadState.NONE);
                                    }

                                    syncedChanges = true;
                                }

                                CacheItem.DownloadState downloadState = cacheItem.state;
                                if (autoDownloadEnabled && downloadState == CacheItem.DownloadState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (downloadState == CacheItem.DownloadState.PLAYING ||
                                        downloadState == CacheItem.DownloadState.STREAMING) {
                                    if (!playlistPlaying || !isPlayingTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.DownloadState.STOPPED);
                                        syncedChanges = true;
                                    }
                                }
                            }

                            if (playlistPlaying && isPlayingTrack) {
                                boolean changedPlayState = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.DownloadState.PLAYING);
                                    }
                                    changedPlayState = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.DownloadState.PAUSED);
                                    changedPlayState = true;
                                }

                                if (changedPlayState) {
                                    syncedChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the pinned and downloaded checks run; continue
                    // skips entries that need no change, so syncedChanges is not set for them.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        exists = activity.isCachedFilePresent(cacheItem.path);
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        exists = activity.isCachedFilePresent(cacheItem.path);
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.DownloadState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                syncedChanges = true;
                            }
                        }
                    }
                }
            }

            return syncedChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The Boolean from doInBackground is unboxed; rows are redrawn only for a sync that made
         * changes and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean syncedChanges = (Boolean) result;
            if (!isCancelled() && syncedChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the elapsed-time text between visible and invisible; start is called when
     * playback pauses, and stopBlinking stops it and makes the text visible again.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions are ignored, such as the -1 a row reports when it no longer has an
     * adapter position.
     */
    @Override
    public void onRowClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and an action code as group id for
     * onContextItemSelected. The ringtone entry needs a phone radio, the cache entries need a
     * downloadable track and a bound cache service, and the playback entries need the service to
     * hold this playlist with this row as its current track.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A downloadable track's entries follow its cache state, and the playback entries
            // follow the service while it plays or pauses this track.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                // Queued or downloading tracks offer cancel; pinned ones offer play and delete;
                // other non-live tracks offer download and download-and-play.
                if (cacheItem.state == CacheItem.DownloadState.QUEUED
                        || cacheItem.state == CacheItem.DownloadState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.pinned) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (!item.type.isLiveStream()) {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }
                // Pause is offered only while playing; stop and restart while playing or paused.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }
}
