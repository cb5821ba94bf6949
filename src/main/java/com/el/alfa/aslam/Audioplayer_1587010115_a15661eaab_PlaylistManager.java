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
 * Manages loading, expansion and saving of playlists. All requests arrive as
 * {@link Intent}s and are handled on the worker thread of this {@link IntentService}.
 */
public class Audioplayer_1587010115_a15661eaab_PlaylistManager extends IntentService {

    // Actions this service handles
    private static final String ACTION_LOAD_PLAYLIST   = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST   = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_ALL      = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.action.CANCEL";

    // ... with extra parameters used to transmit the required specifics
    private static final String EXTRA_FILENAME               = "com.el.alfa.aslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID           = "com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID            = "com.el.alfa.aslam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                 = "com.el.alfa.aslam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.el.alfa.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // ... the shared preferences file and the key used to write the status there
    private static final String PREFS_NAME = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Local broadcasts sent by this service
    private static final String BROADCAST_ERROR    = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPANDED = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED    = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED   = "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // So we know if we are currently working or not
    private volatile        PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    // The playlist shared with the rest of the app
    private static          Playlist sharedPlaylist;
    // Use to send local broadcasts
    private                 LocalBroadcastManager broadcastManager;

    // Holds references for loading playlist from device storage
    private volatile        Playlist.PlaylistLoader loader;
    // Holds reference for expanding the loaded playlist
    private volatile        Playlist.PlaylistExpander expander;

    // Set to true while a task is being cancelled
    private volatile        boolean cancelled;

    public Audioplayer_1587010115_a15661eaab_PlaylistManager() {
        super("Audioplayer_1587010115_a15661eaab_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1587010115_a15661eaab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
        // way is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the file was read to the end and is fresh enough.
     * Otherwise it returns null: on staleness, a missing file or an I/O error the status is set to
     * say why; a failed read sets ERROR_LOADING, and on cancel it is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;

        // Stored in the field before loading starts so onStartCommand and onDestroy can cancel it
        // from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now
                long when = System.currentTimeMillis();
                // Load in the given file. If it can't be found then raise FileNotFoundException.
                loader.open(this, filename);
                // Return null if we were interrupted in the middle
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    // Check for staleness, but only if a maximum age was passed in.
                    long age = (when - loader.timestamp);
                    // Age is measured from the moment before the load began. A negative age,
                    // meaning a timestamp in the future, also counts as stale. Example: with a max
                    // of 86400000 and a file stamped 90000000 ms earlier, the age is over the
                    // limit, so the status is STALE and no playlist is returned.
                    if (max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not logged. It gets its own NOT_FOUND status so receivers can
                // tell it apart from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Return the last saved status of the service, if available
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Same prefix as the action, broadcast and preference names. The extra keys use a shorter one.
     */
    public static String getKeyPrefix() {
        return "com.el.alfa.aslam.Audioplayer_1587010115_a15661eaab.PlaylistManager.";
    }

    /**
     * Static so the playlist outlives this instance, because an IntentService stops itself once
     * its queue is empty.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Return the playlist currently held by the service.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING also counts as saving, because an expand request saves its result when
        // EXTRA_SAVE_AFTER_EXPANDING and a filename are given.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's Context is not usable in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work still running on the worker thread. The loader is left alone while the status
     * is SAVING, so a save in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        // Cancel
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
            (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL_ALL takes effect at
        // once instead of waiting behind queued requests.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_ALL.equals(action)) {
                // Cancel anything running
                cancelled = true;

                if (loader != null)
                    // In LoadPlaylist and SavePlaylist, as they have already been assigned
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Nothing else to do
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist loaded;

            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted first so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Fails before any loader is created. When the filename is null, the error
                // broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from file
                loaded = loadPlaylist(filename, max_age_ms);
                // Stop if we were cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancelled load also returns null, so this check must come before the null
                    // test below. Otherwise a cancel would be reported as NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    // Broadcast a message that the playlist was read from file
                    Intent status_intent = new Intent();
                    status_intent.setAction(BROADCAST_LOADED);
                    status_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Keep a reference to this playlist in the static field
                    setCurrentPlaylist(loaded);
                    // We'll reference it by ID
                    status_intent.putExtra(EXTRA_FILENAME, filename);
                    status_intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    // Sent after setCurrentPlaylist, so a receiver calling getCurrentPlaylist
                    // gets this playlist.
                    broadcastManager.sendBroadcast(status_intent);
                } else {
                    // Broadcast we weren't able to load anything
                    Intent status_intent = new Intent();
                    status_intent.setAction(BROADCAST_NOT_LOADED);
                    status_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                    status_intent.putExtra(EXTRA_STATUS, status.name());
                    status_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(status_intent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                loaded = null;
                // Works on a local reference, so a later setCurrentPlaylist does not change what
                // is expanded.
                Playlist loading = sharedPlaylist;
                String loading_id = null;
                if (loading != null)
                    loading_id = loading.id;
                else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loading_id);
                    return;
                }
                // Each ID must name a string-array resource. The default of 0, used when an extra
                // is missing, makes getStringArray throw Resources.NotFoundException.
                int resid_lists_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resid_lists_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resid_lists_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resid_lists_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before the resources are read, so a cancel that arrived earlier skips
                // the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loading.id);
                    return;
                }
                // We've previously loaded this object
                else if (loading != null) {
                    // Now read the files, titles, descriptions and track types
                    Resources resources = getResources();
                    if (resources != null) {
                        // First make a stub playlist
                        expander = new Playlist.PlaylistExpander(loading.id, loading.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(resid_lists_files);
                            String[] titles = resources.getStringArray(resid_lists_titles);
                            String[] descriptions = resources.getStringArray(resid_lists_descriptions);
                            String[] track_types = resources.getStringArray(resid_lists_track_types);
                            // Copy first
                            expander.description = loading.description;
                            expander.version = loading.version;
                            expander.source = loading.source;
                            expander.created = loading.created;
                            // Expanding can be cancelled from onStartCommand.
                            loaded = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Stop if we were interrupted in the middle
                if (expander != null && expander.isCancelled()) {
                    // Checked before the null test so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loading_id);
                    return;
                }
                // Order on success: the status becomes EXPANDED, the new playlist replaces the
                // shared one and is broadcast, and only then is it saved. Saving moves the status
                // on to SAVED or ERROR_SAVING.
                if (loaded != null) {
                    // Set new status
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the expanded playlist to the audio service
                    AudioService.onPlaylistExpanded(loaded);
                    // Broadcast the the given playlist was expanded
                    Intent status_intent = new Intent();
                    status_intent.setAction(BROADCAST_EXPANDED);
                    status_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Keep a reference to this playlist in the static field
                    setCurrentPlaylist(loaded);
                    // We'll reference it by ID
                    status_intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcastManager.sendBroadcast(status_intent);
                    // Now save to file
                    if (save_after_expanding)
                        savePlaylist(loaded, filename);
                } else {
                    // Expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loading_id);

                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the playlist that is shared when the request is handled, not when it was
                // sent. If there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so CANCEL_ALL and onDestroy now act on this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts and the preferences copy feeds getStatus, so both are updated
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent status_intent = new Intent();
        status_intent.setAction(BROADCAST_SAVED);
        status_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // We can also try to reference the file by filename
        status_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(status_intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String loading_id) {
        Intent status_intent = new Intent();
        status_intent.setAction(BROADCAST_ERROR);
        status_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which step failed.
        status_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            status_intent.putExtra(EXTRA_FILENAME, filename);
        if (loading_id != null)
            status_intent.putExtra(EXTRA_PLAYLIST_ID, loading_id);
        broadcastManager.sendBroadcast(status_intent);
    }
}
