/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the status field and in shared preferences through setStatus, so the static status queries can
 * read progress from any context without a service instance. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. Loaded or expanded playlists are kept in the
 * static currentPlaylist, which EXPAND and SAVE then read. A CANCEL intent is handled in
 * onStartCommand by setting cancelled and cancelling the live loader and expander.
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

public class Audio539557_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives any one service instance; it is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so once true, later EXPAND
     * requests on this instance end as CANCELLED_EXPANDING and LOAD reports CANCELLED_LOADING
     * after loading.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander are volatile because the worker thread replaces them while
     * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * report this copy.
     */
    private volatile PlaylistStatus status;

    public Audio539557_PlaylistManager()
    {
        super("Audio539557_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent whose max age of 0 disables the staleness check, since that check runs
     * only for a positive age; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.LOAD", null, context, Audio539557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or when
     * the loader reports itself cancelled or failed, in which last case the status stays LOADING.
     * On success the status becomes FRESH and AudioService is told before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failStatus;
            try
            {
                // The time is taken before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example: with maxAge 86400000 and a file modified 90000000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and no playlist is built.
                    long age = now - playlistLoader.lastModified;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is its subclass and the narrower catch would otherwise be unreachable; a missing
                // file is not printed.
                failStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus rather than a live field, so callers without a service
     * instance see the last persisted state; with nothing stored the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager", Context.MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS")
                ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    public static String getPrefix()
    {
        return "com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; every other case, an IOException
     * included, ends as ERROR_SAVING with an error broadcast carrying the filename, while success
     * sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets a CANCEL in onStartCommand reach the saver, whereas
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step; every status change in this class goes through
     * here, so getStatus and the service agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before this method returns
                // and the next step on the worker thread runs.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, so callers set the status first; filename and playlist id
     * are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this query and isSavingOrExpanding treat EXPANDING as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here rather than in the constructor because the service has no attached context
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On teardown the loader is marked cancelled only while it is loading or saving and the
        // status is not SAVING, so a save in progress is left to finish; a running or pending
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before validation, so an empty or null filename moves straight
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            // When the extra is absent the default is 24 hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading so that a CANCEL arriving mid-load turns any outcome, even a
            // loaded playlist, into CANCELLED_LOADING; that playlist is then neither stored in
            // currentPlaylist nor broadcast.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else
            {
                // The not-loaded broadcast carries whatever status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader itself reported
                // failure.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else
        if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first;
            // otherwise it ends as ERROR_EXPANDING with an error broadcast carrying no filename or
            // id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // These ids name string-array resources read below; an absent extra yields 0, for
            // which getStringArray throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            Playlist playlist;
            // A null filename passes this test, so the save flag is still read, and savePlaylist
            // then rejects the null name as ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else
            {
                saveAfterExpanding = false;
            }
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else
            if (current != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Storing the expander in the field before expanding lets a CANCEL on the main
                    // thread cancel it during the expand call.
                    playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.source = current.source;
                        expander.shuffleMode = current.shuffleMode;
                        expander.repeatMode = current.repeatMode;
                        expander.ownerClass = current.ownerClass;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // Expander cancellation takes precedence over a built playlist, so a result finished
            // after a CANCEL is dropped as CANCELLED_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after EXPANDED has been broadcast, so the status then moves on to
                // SAVING and to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if ("com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.SAVE".equals(action))
        {
            // With no current playlist or no filename, savePlaylist goes straight from this SAVING
            // to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else
        {
            "com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request; the CANCEL intent is still passed
        // to super and later reaches onHandleIntent, where it matches no job.
        if (intent != null && "com.mivorio.dev546104.app980709.Audio539557.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
