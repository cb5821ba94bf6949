/*
 * Runs playlist jobs on the IntentService worker thread: a LOAD reads a playlist file, an EXPAND
 * builds a larger playlist from the current one plus four string-array resources, and a SAVE
 * writes the current playlist to a file. Every step goes through setStatus, which keeps the status
 * in a volatile field and in SharedPreferences, so the static readStatus and is... helpers can
 * report progress to other components without a running service. Results go out as local
 * broadcasts. The loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and
 * SAVE work from, so a LOAD or a setCurrentPlaylist call must come before either. CANCEL is caught
 * in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker is still busy.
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

public class Audioplayer_1608208556_9df3c70e13_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it and end in an error
     * status when it is null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each LOAD or save replaces it, and the last one stays referenced after its
     * job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that broadcasts read to report why a job failed; setStatus
     * keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared anywhere in this class, so every
     * later LOAD or EXPAND handled by the same instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;


    public Audioplayer_1608208556_9df3c70e13_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audioplayer_1608208556_9df3c70e13_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String path) {
        // Passing the context and class makes the intent explicit, so it is delivered only to this
        // service.
        Intent intent = new Intent("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager.class);
        intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", path);
        // A max age of 0 switches off the staleness check in loadPlaylist, so a load started this
        // way accepts a file of any age.
        intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing, unreadable or the open
     * was cancelled. The status it leaves (STALE, NOT_FOUND, ERROR_LOADING or FRESH) is what
     * onHandleIntent reports when the result is null. A cancelled open leaves the status unchanged
     * for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filePathName, long validity_millisecs) {
        Playlist playlist = null;
        // Stored in the field before open so that a CANCEL arriving on the main thread can mark
        // this loader while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.open(this, filePathName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The subtraction assumes loader.timestamp is on the same millisecond clock as
                    // System.currentTimeMillis.
                    long age_millisecs = start - loader.timestamp;
                    // Only a positive validity limits the age, and a negative age (timestamp after
                    // the start) counts as stale too. With the 86400000 ms default, a file 25
                    // hours old gives 90000000 > 86400000, so the status becomes STALE and null is
                    // returned without reading.
                    if (validity_millisecs > 0L
                            && (age_millisecs < 0L || age_millisecs > validity_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told of the playlist here, before onHandleIntent checks
                        // for cancellation or stores it as currentPlaylist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A read that flagged an error without throwing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus from the same preferences file, and returns
     * UNKNOWN when nothing has been stored. The stored string must be the name of a PlaylistStatus
     * constant for valueOf to accept it. Because the value persists, it can still say LOADING or
     * similar if the process ended mid-job.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result =
                    PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * This is the shared beginning of the service's action and broadcast names; the extra keys use
     * a different prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.";
    }
    /**
     * Lets other code set the playlist that EXPAND and SAVE operate on without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty path, or a write error each end as ERROR_SAVING plus an ERROR
     * broadcast that carries the path when there is one.
     */
    private void savePlaylist(Playlist playlist, String filePathName) {
        IOException io = null;

        if (playlist != null && filePathName != null && !"".equals(filePathName)) {
            setStatus(PlaylistStatus.SAVING);

            try {
                // Replacing the loader field means a CANCEL during the write flags this writer,
                // while onDestroy leaves it alone as long as the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.write(this, filePathName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePathName);
                }
            } catch (IOException e) {
                io = e;
                e.printStackTrace();
            }
        }

        // This second test catches both the skipped branch above and a failed write, so every
        // unsuccessful call sends exactly one error broadcast.
        if (io != null || playlist == null || filePathName == null || "".equals(filePathName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePathName, null);
        }
    }
    /**
     * Every status change goes through here so that the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // store new status
        saveStatus("STATUS", status);
    }
    private void broadcastPlaylistSaved(String filePathName) {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filePathName);

        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same preferences file name as readStatus; unlike apply, commit writes to storage
     * before returning, on the calling thread.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancel occurred;
     * FILENAME and PLAYLIST_ID are added only when they are known.
     */
    private void broadcastError(String filePathName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", status.name());
        if (filePathName != null) {
            intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filePathName);
        }
        if (playlistId != null) {
            intent.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * ContextWrapper can use them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, since every broadcast goes through it;
        // IntentService delivers intents only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is not marked cancelled, so destroying the service does
        // not interrupt a save; any other pending or running load is flagged, and so is a busy
        // expander.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one
     * Intent is processed at a time, but the processing happens on a worker thread that
     * runs independently from other application logic. So, if this code takes a long
     * time, it will hold up other requests to the same IntentService, but it will not
     * hold up anything else. When all requests have been handled, the IntentService
     * stops itself, so you should not call {@link #stopSelf()}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the path is checked, so an empty path moves straight from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filePathName = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
            // Without this extra, a file older than 86400000 ms (24 hours) is refused as stale.
            long maxAgeMillisecs = intent.getLongExtra("com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filePathName == null || "".equals(filePathName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePathName, null);
                return;
            }

            Playlist playlist = loadPlaylist(filePathName, maxAgeMillisecs);

            // A cancel flag on the service, on the loader or on an expander left from an earlier
            // EXPAND overrides any result, so even a playlist already read is dropped and reported
            // as CANCELLED_LOADING.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePathName, null);
            } else if (playlist != null) {
                Intent intent1 = new Intent();
                intent1.setAction("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                intent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filePathName);
                intent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(intent1);
            } else {
                Intent intent1 = new Intent();
                intent1.setAction("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                intent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", filePathName);

                broadcastManager.sendBroadcast(intent1);
            }
        } else if ("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist;
            String playlistId = null;

            // Captured once so the whole expansion works from one playlist even if currentPlaylist
            // is replaced meanwhile.
            final Playlist oldPlaylist = currentPlaylist;
            if (null != oldPlaylist) {
                playlistId = oldPlaylist.id;
                newPlaylist = null;

                // All four resource ids default to 0, which is not a valid resource id, so callers
                // must supply each of them for getStringArray to succeed.
                int filesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filePathName = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");
                // A missing FILENAME still passes the empty-string test, and savePlaylist then
                // reports ERROR_SAVING for the null path.
                boolean save = !"".equals(filePathName)
                        && intent.getBooleanExtra("com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the old playlist's id, title,
                            // description, language, author and version, and its tracks come from
                            // the four arrays.
                            expander.description = oldPlaylist.description;
                            expander.language = oldPlaylist.language;
                            expander.author = oldPlaylist.author;
                            expander.version = oldPlaylist.version;

                            newPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after the build because a CANCEL from the main thread can flag the
                // expander while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the new playlist before it replaces currentPlaylist
                    // below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent intent1 = new Intent();
                    intent1.setAction("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intent1.putExtra("com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                    broadcastManager.sendBroadcast(intent1);

                    // A save here moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filePathName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither an id nor a path.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current when this intent is reached in the queue, not
            // when the SAVE was sent.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filePathName = intent.getStringExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filePathName);
        } else if ("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job the worker is still running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.el.alfa.aslam.Audioplayer_1608208556_9df3c70e13.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
