package com.el.alfa.aslam;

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
 * Intents are handled one at a time on the IntentService worker thread. The current status is
 * persisted to shared preferences on every change, so other components can query it through the
 * static readers below.
 */
public class Audioplayer_1587009410_f200914a8f_PlaylistManager
  extends IntentService
{
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives any one service instance. EXPAND and SAVE act on whatever the last
   * successful LOAD, EXPAND or setCurrentPlaylist left here.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1587009410_f200914a8f_PlaylistManager()
  {
    super("Audioplayer_1587009410_f200914a8f_PlaylistManager");
  }

  /**
   * Passing 0 as the maximum age disables the age check, so a stored playlist of any age is
   * accepted. An intent without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1587009410_f200914a8f_PlaylistManager.class);
    localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error. A
   * cancelled open leaves the status at LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return localPlaylist;
        // Age in milliseconds. For example, now 100000 and timestamp 40000 give 60000, which is
        // accepted with a maximum age of 60000 but rejected with 59999.
        long l2 = l1 - this.loader.timestamp;
        // a positive maximum age rejects playlists that are older or dated in the future
        if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong)))
        {
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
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
    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast,
   * without writing anything.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // This replaces the field that onDestroy and CANCEL look at, so a running write is the loader
    // they see.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.write(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // The loader is left alone while SAVING so an in-progress write can finish. The expander is
    // cancelled either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
      // Defaults to 86400000 ms (24 hours) when the extra is missing.
      long l = paramIntent.getLongExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // Checked after the load because CANCEL arrives on the main thread while the load runs. A
      // playlist that loaded anyway is dropped, and currentPlaylist keeps its old value.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist == null)
          return;
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = localPlaylist;
        localIntent3.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", str2);
        localIntent3.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent3);
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
      localIntent2.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", this.status.name());
      localIntent2.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", str2);
      this.broadcastManager.sendBroadcast(localIntent2);
      return;
    }
    if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist != null)
      {
        String str2 = localPlaylist.id;
        // Callers must supply all four array resource ids. The 0 default is not a valid resource
        // id.
        int i = paramIntent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
        // A null file name passes the empty check here, and savePlaylist then reports
        // ERROR_SAVING.
        int n = ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) ? 1 : 0;
        Playlist localPlaylist1 = null;
        String[] arrayOfString1;
        String[] arrayOfString2;
        String[] arrayOfString3;
        String[] arrayOfString4;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else
        {
          Resources localResources = null;
          if (localPlaylist != null)
          {
            localResources = getResources();
            if (localResources == null)
            {
              localPlaylist1 = null;
            }
            else
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (this.expander == null)
              {
                localPlaylist1 = null;
              }
              else
              {
                arrayOfString1 = localResources.getStringArray(i);
                arrayOfString2 = localResources.getStringArray(j);
                arrayOfString3 = localResources.getStringArray(k);
                arrayOfString4 = localResources.getStringArray(m);
                // Metadata is copied from the source playlist so the built playlist keeps it.
                this.expander.author = localPlaylist.author;
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.artworkUrl = localPlaylist.artworkUrl;
                localPlaylistExpander.description = localPlaylist.description;
                this.expander.language = localPlaylist.language;
                localPlaylist1 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
        }
        // Cancellation is checked first, so a cancelled expansion is reported even if build
        // returned a playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
        }
        else if (localPlaylist1 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (localPlaylist1 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced by the expanded playlist before the broadcast.
            currentPlaylist = localPlaylist1;
            localIntent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent1);
          }
          // Saving happens after the broadcast, so PLAYLIST_EXPANDED always precedes the save
          // result broadcast.
          if (n != 0)
            savePlaylist(localPlaylist1, str3);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds now. A null playlist ends in ERROR_SAVING.
      Playlist localPlaylist = currentPlaylist;
      String str2 = paramIntent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
      savePlaylist(localPlaylist, str2);
    }
    else
    {
      "com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches work already running.
   * The cancelled flag is never reset, so later intents handled by this instance report
   * cancellation.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * STATUS is always included. The FILENAME and PLAYLIST_ID extras are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit writes synchronously, so readStatus in other components sees each transition as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for
   * a stored name that is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
    return localPlaylistStatus;
  }

  /**
   * Action and broadcast names start with this prefix. The extra keys use a different one.
   */
  public static String getActionPrefix()
  {
    return "com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
}
