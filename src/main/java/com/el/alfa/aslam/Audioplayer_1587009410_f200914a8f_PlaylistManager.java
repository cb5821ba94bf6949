/*
 * Background worker that loads, expands and saves a playlist, handling one queued intent at a time
 * in onHandleIntent on the IntentService worker thread. LOAD reads a file through a PlaylistLoader
 * and stores the result in the static currentPlaylist. EXPAND rebuilds that playlist from four
 * string-array resources with a PlaylistExpander and may then save it, and SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static status checks work from any context. Results go out as local
 * broadcasts, while CANCEL bypasses the queue in onStartCommand and flags the running loader or
 * expander.
 */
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

public class Audioplayer_1587009410_f200914a8f_PlaylistManager
  extends IntentService
{
  /**
   * The worker thread writes this through setStatus and onDestroy reads it on the main thread,
   * hence volatile; its name becomes the STATUS extra in error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * A CANCEL intent sets this on the main thread, and the worker checks it after loading and
   * before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each job, so that onStartCommand and onDestroy can reach the work in progress
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist; LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1587009410_f200914a8f_PlaylistManager()
  {
    super("Audioplayer_1587009410_f200914a8f_PlaylistManager");
  }

  /**
   * Sends a maximum age of 0, which makes loadPlaylist skip the age check and read the file
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.LOAD", null, context, Audioplayer_1587009410_f200914a8f_PlaylistManager.class);
    intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error. A
   * cancelled open leaves the status at LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        long start = System.currentTimeMillis();
        this.loader.open(this, filename);
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        // Age is measured from the moment before open; for example start 10000 and timestamp 4000
        // give age 6000, which is STALE with a maximum of 5000 and is read with a maximum of 0.
        long age = start - this.loader.timestamp;
        // a positive maximum age rejects playlists that are older or dated in the future
        if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
        {
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist here, before the caller checks for cancellation
          // and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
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
    return playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING, then writes
   * through a loader wrapping the playlist; success ends in SAVED and a saved broadcast, an
   * IOException in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A loader is flagged cancelled only when the status is not SAVING, so a write underway is
    // left to complete, while a loading one is stopped by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
      // Without the extra the limit defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day;
      // createLoadIntent always sends 0.
      long maxAgeMillisecs = intent.getLongExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null result means cancelled, failed, stale, missing or unreadable; the check below
      // singles out the cancelled case, for which loadPlaylist left the status at LOADING.
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The static field is set before sending, so a receiver that calls getCurrentPlaylist sees
        // the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      Intent broadcast = new Intent();
      broadcast.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
      broadcast.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever the last LOAD, EXPAND or setCurrentPlaylist left; with none it
      // ends in ERROR_EXPANDING with neither filename nor ID.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        // Each ID defaults to 0 when its extra is missing, and the four arrays are handed to
        // expand together.
        int filesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off but a null one does not, so with SAVE_AFTER_EXPANDING
        // true a null filename reaches savePlaylist and ends in ERROR_SAVING.
        boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded = null;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          Resources resources = null;
          if (playlist != null)
          {
            resources = getResources();
            if (resources == null)
            {
              expanded = null;
            }
            else
            {
              // The expander starts from the current playlist's ID and title and copies its
              // author, artwork URL, description and language, so the expanded playlist keeps this
              // metadata.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander == null)
              {
                expanded = null;
              }
              else
              {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = playlist.author;
                this.expander.artworkUrl = playlist.artworkUrl;
                this.expander.description = playlist.description;
                this.expander.language = playlist.language;
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // Cancellation is checked after the work because CANCEL may arrive while expand runs, and
        // it wins over a result already built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent broadcast = new Intent();
          broadcast.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the current one and is broadcast before any save, so
          // receivers learn of it even if saving then fails.
          currentPlaylist = expanded;
          broadcast.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(broadcast);
          if (save)
            savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set before savePlaylist, which may at once change it to ERROR_SAVING when there
      // is no current playlist or filename.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
    // CANCEL is handled in onStartCommand.
  }

  /**
   * Runs on the main thread as each intent arrives, before super queues it, which is what lets
   * CANCEL reach a job already running on the worker. The CANCEL intent still goes to super and
   * later reaches onHandleIntent, where no branch matches it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Once the service stops, onDestroy cancels anything still running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Adds the filename or playlist ID only when it is non-null, so receivers must expect either
   * extra to be absent; the status is read at send time, so setStatus must come first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Each status change goes to both the volatile field and SharedPreferences, keeping the static
   * readers in step with the worker.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next step or broadcast.
        editor.commit();
      }
    }
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so while a playlist is expanding
   * all three checks return true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the same preferences file that saveStatus writes, so it needs no service instance and
    // returns UNKNOWN when no STATUS is stored; a stored name not in PlaylistStatus makes valueOf
    // throw IllegalArgumentException.
    SharedPreferences prefs = context.getSharedPreferences("com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    return status;
  }

  /**
   * The action and broadcast strings used here all start with this prefix, for callers that build
   * or match them.
   */
  public static String getActionPrefix()
  {
    return "com.el.alfa.aslam.Audioplayer_1587009410_f200914a8f.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
