/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every step goes through
 * setStatus, which updates the volatile status field used in broadcast extras and mirrors it into
 * private SharedPreferences, so the static helpers can read it from any context. A loaded or
 * expanded playlist replaces the static currentPlaylist, which SAVE and later EXPAND requests work
 * on, so those need a prior load or setCurrentPlaylist. CANCEL is acted on in onStartCommand on
 * the main thread, flagging the loader or expander so the worker sees it when that step returns.
 */
package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539564_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist callers; it is null until a load succeeds or a caller sets it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write or read them on the main
   * thread while onHandleIntent uses them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Starts as UNKNOWN; getStatus reads the persisted copy in preferences, not this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio539564_PlaylistManager()
  {
    super("Audio539564_PlaylistManager");
  }
  
  /**
   * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes the
   * age check. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
   * at LOADING when the loader reports cancelled or failed without throwing. Each call replaces
   * playlistLoader so that onStartCommand can cancel this load.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      try
      {
        // Read before load, so the time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()))
        {
          // Example: with maxAge 86400000 and lastModified 90000000 ms before now, age 90000000
          // exceeds it and the result is STALE; a maxAge of 0, as createLoadIntent sends, skips
          // the check.
          long age = now - playlistLoader.lastModified;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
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
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Uses the same preference file name as getStatus; commit writes synchronously on the calling
   * thread and its boolean result is ignored.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING, and an IOException
   * falls through to it too; only a successful save returns early with SAVED and a PLAYLIST_SAVED
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistLoader lets CANCEL reach the save; onDestroy leaves it alone while
      // status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  
  /**
   * The STATUS extra is read from the status field, so callers set the failure status first;
   * FILENAME and PLAYLIST_ID are added only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendSavedBroadcast(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Keeps the field and the persisted copy in step; every status change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without that
   * extra defaults to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.LOAD", null, context, Audio539564_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Every action string here begins with this prefix; the extra keys use a different one without
   * the Audio539564 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.";
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts here because an EXPAND with the save extra ends by calling savePlaylist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast sent by the handlers goes through this manager, so it is created before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks an active load as cancelled when the service is destroyed, but not while status is
    // SAVING, so a save in progress is not flagged.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.LOAD".equals(action))
      {
        // Status stays LOADING for the whole load; a missing or empty filename fails at once with
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86400000 ms, one day.
        long maxAge = intent.getLongExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loadPlaylist returns, whether it came from the flag, the
          // loader or the expander, and it wins over any loaded result.
          if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
            return;
          }
          Intent broadcastIntent;
          if (playlist != null)
          {
            if (playlist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before sendBroadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          // For a null result the STATUS extra gives the reason, such as STALE or NOT_FOUND, or
          // LOADING when the loader reported failure without throwing.
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
      }
      else
      {
        if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Expands whatever currentPlaylist holds; with none, it ends with ERROR_EXPANDING and a
          // broadcast carrying neither filename nor id.
          Playlist playlist = currentPlaylist;
          if (playlist != null)
          {
            String playlistId = playlist.id;
            // A missing id extra stays 0, which names no resource, so callers must pass all four
            // array ids.
            int filesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            int saveAfterExpanding;
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test and then fails inside savePlaylist with ERROR_SAVING.
            if (("".equals(filename)) || (!intent.getBooleanExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
              saveAfterExpanding = 0;
            } else {
              saveAfterExpanding = 1;
            }
            Playlist expandedPlaylist = null;
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, playlist.id);
              return;
            }
            else if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The expander takes the current playlist's id and title and then its source,
                // shuffle mode, repeat mode and owner class, before expand receives the four
                // resource arrays.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander expander = playlistExpander;
                  expander.source = playlist.source;
                  expander.shuffleMode = playlist.shuffleMode;
                  expander.repeatMode = playlist.repeatMode;
                  expander.ownerClass = playlist.ownerClass;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // A cancellation raised during expand overrides a built result.
            if ((playlistExpander != null) && (playlistExpander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
              // Order: status EXPANDED, then AudioService is notified, then currentPlaylist is
              // replaced and PLAYLIST_EXPANDED is sent, then the optional save moves status on to
              // SAVING and then SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              // The service receives the expanded playlist.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding != 0) {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
          // Saves currentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
          savePlaylist(currentPlaylist, filename);
          return;
        }
        // cancelling is handled in onStartCommand
        if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.CANCEL".equals(action)) {}
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL takes
   * effect while an earlier intent is still being handled. The CANCEL intent is still passed to
   * super and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
