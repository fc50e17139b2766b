package com.mivorio.dev546104.app980709;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. Here only the members the playlist managers call: they tell the service,
 * statically and whether it runs or not, of each playlist they load or expand.
 */
public class AudioService extends Service {

    /** The state of playback, stored with a playlist by name. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** The playlist a manager loaded last, or null. */
    static volatile Playlist loadedPlaylist;
    /** The playlist (as it was before expansion) a manager expanded last, or null. */
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
