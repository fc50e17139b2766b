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

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread; status is mirrored into shared preferences so other components can poll it.
 */
public class Audio539564_PlaylistManager
  extends IntentService
{
  /**
   * Static so the loaded or expanded playlist outlives this service instance; it is replaced only
   * after a successful load or expansion.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio539564_PlaylistManager()
  {
    super("Audio539564_PlaylistManager");
  }
  
  /**
   * Returns null when the file is missing, unreadable, cancelled, failed or stale; the matching
   * status is already set in each case.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (playlistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        playlistLoader.load(this, paramString);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()))
        {
          // Age is now minus the saved timestamp, e.g. saved at 1000 and read at 5000 gives an age
          // of 4000 ms.
          l1 = l1 - playlistLoader.lastModified;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told before currentPlaylist is replaced by the caller.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    // Mode 0 is private; getStatus must read the same preferences name and "STATUS" key.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously so a status polled right after is already current.
        localEditor.commit();
      }
    }
  }
  
  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Also reached after an IOException, since only the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }
  
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Reports the status at send time, so setStatus must run before this call.
    localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.LOAD", null, paramContext, Audio539564_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 disables the staleness check; an intent without this extra gets one day
    // instead.
    localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.";
  }
  
  /**
   * Throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled here, so a playlist file is not left half written.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        str1 = paramIntent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours, used only when the extra is absent.
        long l = paramIntent.getLongExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 != null) && (!"".equals(str1)))
        {
          Playlist localPlaylist = loadPlaylist(str1, l);
          // Cancellation wins over any loaded result, so a cancelled load never replaces
          // currentPlaylist.
          if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(str1, null);
            return;
          }
          Intent localIntent;
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Set before sending so receivers that call getCurrentPlaylist see the new one.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", str1);
              localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // Carries the reason set inside loadPlaylist, such as STALE or NOT_FOUND.
          localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", str1);
          broadcastManager.sendBroadcast(localIntent);
          return;
        }
        // A null or empty filename counts as a load error.
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(str1, null);
      }
      else
      {
        if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.EXPAND".equals(str1))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Expansion needs a playlist already loaded; without one it reports ERROR_EXPANDING with
          // no id.
          Playlist localPlaylist = currentPlaylist;
          if (localPlaylist != null)
          {
            String str2 = localPlaylist.id;
            // Resource ids default to 0 when absent; getStringArray then throws
            // Resources.NotFoundException.
            int i = paramIntent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = paramIntent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str3 = paramIntent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            int n;
            // Saving after expansion needs the flag and a non-empty filename; a null filename
            // still passes here and then fails inside savePlaylist.
            if (("".equals(str3)) || (!paramIntent.getBooleanExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
              n = 0;
            } else {
              n = 1;
            }
            Playlist localExpandedPlaylist = null;
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, localPlaylist.id);
              return;
            }
            else if (localPlaylist != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                if (playlistExpander != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  Playlist.PlaylistExpander localPlaylistExpander = playlistExpander;
                  localPlaylistExpander.source = localPlaylist.source;
                  localPlaylistExpander.shuffleMode = localPlaylist.shuffleMode;
                  localPlaylistExpander.repeatMode = localPlaylist.repeatMode;
                  localPlaylistExpander.ownerClass = localPlaylist.ownerClass;
                  localExpandedPlaylist = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                }
              }
            }
            // An expander cancelled from onStartCommand mid-expansion reports cancellation even if
            // a result was produced.
            if ((playlistExpander != null) && (playlistExpander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, str2);
            }
            else if (localExpandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // The service receives the expanded playlist.
              AudioService.onPlaylistExpanded(localExpandedPlaylist);
              if (localExpandedPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localExpandedPlaylist;
                localIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
                broadcastManager.sendBroadcast(localIntent);
              }
              if (n != 0) {
                savePlaylist(localExpandedPlaylist, str3);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, str2);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        boolean bool = "com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.SAVE".equals(str1);
        if (bool)
        {
          setStatus(PlaylistStatus.SAVING);
          Playlist localPlaylist = currentPlaylist;
          String str4 = paramIntent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
          savePlaylist(localPlaylist, str4);
          return;
        }
        // cancelling is handled in onStartCommand
        if ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.CANCEL".equals(str1)) {}
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here on the main thread because onHandleIntent would only see CANCEL after the
    // current work finishes.
    if ((paramIntent != null) && ("com.mivorio.dev546104.app980709.Audio539564.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service also triggers onDestroy, which cancels any running loader or
      // expander.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
