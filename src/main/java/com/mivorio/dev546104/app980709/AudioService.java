package com.mivorio.dev546104.app980709;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the shared playlist of a screen with a MediaPlayer. It is started with the actions below
 * (the screens take their names from the getters) and bound by the screens, which read its state
 * through the binder. It tells its state, position, now-playing text, track changes and errors
 * by local broadcasts, and shows a notification while it plays.
 *
 * The playlist managers tell it, statically and whether it runs or not, of each playlist they
 * load or expand. A PLAY for another playlist than its own (a downloaded track's, sent when the
 * download ends) loads that playlist through its manager first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "AudioService";

    /** The state of playback, stored with a playlist by name. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev546104.app980709.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 539001;

    /** The playlist a manager loaded last, or null. */
    static volatile Playlist loadedPlaylist;

    /**
     * This is static so a manager can call it whether or not the service is running.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        // The player takes a playlist as its manager loads it
    }

    /**
     * Tracks that failed in a row: playback moves on past a failed track until as many tracks
     * as the playlist holds have failed. The screens reset it on each choice of the user.
     */
    public int errorCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Resume when audio focus comes back after a transient loss paused playback. */
    private boolean autoPlay;
    /**
     * True only after startForeground, so hideNotification calls stopForeground only when it is
     * needed.
     */
    private boolean foreground;

    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The player type can also arrive with a bind intent.
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is handled as having no action; only the player type is then left
        // unchanged.
        final String action = intent != null ? intent.getAction() : null;
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load runs only when PLAY names a playlist other than the current one (or there
            // is none) and carries a load intent. Otherwise it plays within the current playlist.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(load, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else {
                // An index of -1 keeps the playlist's current index.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause by the user cancels any resume that was waiting for audio focus to return.
            autoPlay = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // If the system kills the service, it is not recreated until a screen starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        hideNotification();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, this is the mode kept from the last playlist or from setRepeatMode.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: it plays or is paused, so it has a position and a duration. */
    public boolean hasTrack() {
        // Preparing is excluded because a MediaPlayer has no valid position or duration until it
        // is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The track comes from the network rather than from the app's assets or files. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    /** The track being played (or last played), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (hasTrack()) {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /** The current track's title (or address when it has none); "no track" when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /** Plays the track at the index; the paused current track resumes where it was. */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // The track resumes in place only when it is paused, the player exists, the index is -1 or
        // the current one, and the playlist's current item is still the player's track. In every
        // other case the track is prepared again from its start.
        if (state == PlaybackState.Paused && player != null
                && (index == -1 || index == playlist.getCurrentIndex())
                && AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
            resume();
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        playCurrent();
    }

    /** Sends the playlist's load request, then plays the track of the playlist that its manager reports loaded. */
    private void loadAndPlay(final PendingIntent load, final String managerPrefix, final int index) {
        // With managerPrefix "com.x.", for example, this listens for
        // "com.x.broadcast.PLAYLIST_LOADED".
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent loaded) {
                // Unregistering first makes each load request play at most once, even if the
                // manager reports loaded again.
                broadcastManager.unregisterReceiver(this);
                // The playlist comes from the static field, not from the broadcast. A null there
                // leaves no playlist, and play then does nothing.
                setPlaylist(loadedPlaylist);
                play(index);
            }
        }, filter);
        try {
            load.send();
        } catch (final PendingIntent.CanceledException ex) {
            Log.w(TAG, "Playlist not loaded", ex);
        }
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // A playlist with no current item ends playback.
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released before a new one is made, so only one ever holds the
        // audio.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder "music" and uri "a.mp3", the asset path is "music/a.mp3"; an empty
                // or null folder uses the uri alone.
                final String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource returns, so it
                    // is closed at once.
                    descriptor.close();
                }
            } else {
                // A track downloaded into its screen's cache ("<screen>_cache.dat") plays from the file
                final AudioCacheMap cache = AudioCacheService.getCache(playlist.ownerClass == null ? null
                        : playlist.ownerClass.substring(playlist.ownerClass.lastIndexOf('.') + 1) + "_cache.dat");
                // A track missing from the cache, or with no file there, is opened from its uri.
                player.setDataSource(cache != null && cache.hasFile(item.uri) ? cache.getPath(item.uri) : item.uri);
            }
        } catch (final IOException | RuntimeException ex) {
            Log.w(TAG, "Track not opened: " + item.uri, ex);
            // Going through onError counts the failure and moves on to the next track, just as a
            // failed prepare does.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // The state is set before the now-playing text is sent, because that text is empty while
        // Stopped.
        setState(PlaybackState.Preparing);
        final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast(trackChanged);
        sendNowPlayingText();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Callbacks from any player other than the current one are ignored, so a stale prepare
        // cannot start playback.
        if (mediaPlayer != player) {
            return;
        }
        // A track that prepares ends the run of consecutive failures.
        errorCount = 0;
        resume();
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // Each resume calls startForeground again, which refreshes the notification's title.
        showNotification();
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
            // While paused, the notification is removed and the service leaves the foreground.
            hideNotification();
        }
    }

    /** Ends playback: the player is released and the service may end once unbound. */
    private void stop() {
        autoPlay = false;
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        hideNotification();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // The service ends only once no screen is bound to it.
        stopSelf();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // When the playlist does not advance on completion, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** Tells of the error and moves on to the next track, or stops once every track failed. */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        errorCount++;
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track,
                currentItem != null && currentItem.title != null ? currentItem.title : ""));
        broadcast(intent);
        releasePlayer();
        // With 3 tracks, the first two consecutive failures advance and the third stops playback.
        if (playlist != null && errorCount < playlist.size()
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Both transient losses pause playback. autoPlay is set only if it was playing, so a pause
        // by the user is not undone when focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == PlaybackState.Playing) {
                pause();
                autoPlay = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only if a transient loss paused it and nothing has paused or
            // stopped it since.
            if (autoPlay && state == PlaybackState.Paused && player != null) {
                autoPlay = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // After a permanent loss, playback never resumes by itself.
            autoPlay = false;
            pause();
        }
    }

    private void readPlayerType(final Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            final int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // The extra is a PlayerType ordinal; a value out of range leaves the type unchanged.
            if (type >= 0 && type < PlayerType.values().length) {
                playerType = PlayerType.values()[type];
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This sends the ordinal, the same form readPlayerType reads.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // While Stopped this sends "", not the "no track" text that getNowPlayingText returns.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, state == PlaybackState.Stopped ? "" : getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** A notification while playing; tapping it opens the screen that owns the playlist. */
    private void showNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O; creating one again with the same id leaves its
            // existing settings unchanged.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.listening_to, getNowPlayingText()))
                .setOngoing(true);
        if (playlist != null && playlist.ownerClass != null) {
            final Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true);
            // With a fixed request code and FLAG_UPDATE_CURRENT, the one PendingIntent is reused
            // and its extras are replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    private void hideNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
