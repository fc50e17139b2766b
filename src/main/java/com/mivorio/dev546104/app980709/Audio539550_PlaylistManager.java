/*
 * Background service that loads, expands and saves the current playlist and reports the results
 * through local broadcasts. Requests arrive as intents and run one at a time in onHandleIntent on
 * the IntentService worker thread. CANCEL is the exception: onStartCommand acts on it at once by
 * flagging the loader and the expander. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so other components can poll it through readStatus and the
 * is-helpers. The loaded or expanded playlist is kept in a static field, and EXPAND and SAVE both
 * work from that field.
 */
package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539550_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is assigned before the LOADED or EXPANDED
     * broadcast goes out, so receivers reading it get the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio539550_PlaylistManager() {
        super("Audio539550_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.LOAD", null, context, Audio539550_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is neither failed nor cancelled, and is
     * within maxAge. Each other null path, apart from failure or cancellation, sets a status
     * saying why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        final Playlist.PlaylistLoader plLoader = this.loader = new Playlist.PlaylistLoader();
        if (plLoader != null) {
            try {
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A loader that is failed or cancelled after load yields null, and
                // onHandleIntent then reports cancellation.
                if (this.loader.isFailed() || this.loader.isCancelled()) {
                    return null;
                }
                // Age is measured from a time taken just before loading. With a maxAge of one day,
                // a file modified 25 hours earlier is STALE, and so is one whose time lies in the
                // future (negative age).
                final long age = nowMillis - this.loader.lastModified;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    //Playlist file too old
                    return null;
                }
                final Playlist playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException ex) {
                /* No playlist file */
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds an expanded copy of currentPlaylist from four parallel string-array resources,
     * carrying over source, shuffle, repeat and owner class. It ends as EXPANDED with a broadcast
     * and an optional save, or as CANCELLED_EXPANDING or ERROR_EXPANDING. Each failure broadcasts
     * an error with the playlist id when one is known.
     */
    private void expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final String saveAs, final boolean saveAfterExpand) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist current = currentPlaylist;
        if (current == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        Playlist expanded = null;
        final String currentPlaylistId = current.id;
        // A CANCEL received before this point stops the work before any resources are read.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
        } else {
            final Resources resources = getResources();
            if (resources != null) {
                final Playlist.PlaylistExpander plExpander = this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                if (plExpander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.source = current.source;
                    this.expander.shuffleMode = current.shuffleMode;
                    this.expander.repeatMode = current.repeatMode;
                    this.expander.ownerClass = current.ownerClass;
                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // onStartCommand or onDestroy may cancel the expander while expand runs; this check comes
        // before the result is used, so a cancelled run is never published.
        if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
        }

        if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(intent);
            }
            // Saving starts after the EXPANDED broadcast, so listeners see EXPANDED before SAVED
            // or a save error.
            if (saveAfterExpand) {
                savePlaylist(expanded, saveAs);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
        }
    }

    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
     * broadcast carrying that name.
     */
    private void savePlaylist(final Playlist playlist, final String saveAs) {

        if (playlist == null || saveAs == null || "".equals(saveAs)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL or onDestroy acts on this saving loader
        // rather than on any earlier load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, saveAs);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveAs);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveAs, null);
            }
        }
    }

    /**
     * Also used as the name of the shared-preferences file that holds STATUS.
     */
    private static final String NAME = "com.mivorio.dev546104.app980709.Audio539550.PlaylistManager";

    public static String getPrefix() {
        return NAME + ".";
    }

    private void broadcastSaved(final String saveAs) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", saveAs);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is sent by name, so receivers can turn it back into a constant with
        // PlaylistStatus.valueOf.
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Storing each change lets activities read progress through readStatus without binding to the
     * service.
     */
    private void setStatus(final PlaylistStatus inStatus) {
        this.status = inStatus;
        storeStatus("STATUS", this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }


    /**
     * Returns UNKNOWN when the preferences or the key are missing. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step
                // begins.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader still loading or
        // saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always puts 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded result: any cancel flag set during the load
                    // reports CANCELLED_LOADING even when playlist is non-null.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a failed
                        // loader, whose status is still LOADING because loadPlaylist sets none for
                        // that case.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.EXPAND".equals(action)) {
                final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAs = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename leaves the choice to the
                // extra, and savePlaylist then fails with ERROR_SAVING.
                boolean saveAfter = !"".equals(saveAs) && intent.getBooleanExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAs, saveAfter);
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.SAVE".equals(action)) {
                // Status becomes SAVING here, and savePlaylist sets it again once its checks pass.
                setStatus(PlaylistStatus.SAVING);
                final String saveAs = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds, which is null until a load, an expand or
                // setCurrentPlaylist has run in this process.
                savePlaylist(currentPlaylist, saveAs);
            } else if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                final Playlist.PlaylistExpander plExpander = this.expander;
                if (plExpander != null) {
                    plExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
