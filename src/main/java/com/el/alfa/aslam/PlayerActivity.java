/*
 * Base activity for a player: on creation it asks the player's PlaylistManager service to load the
 * playlist file, then shows the result in a two-column grid. If the manager reports no file, the
 * activity installs an empty playlist and asks the manager to expand the built-in resource arrays
 * and save them. When the playlist is then loaded or expanded, the subclass's current playlist is
 * displayed. Subclasses supply the load intent and keep the current playlist. This class also
 * holds the shared dialogs, playback hand-off and settings menu.
 */
package com.el.alfa.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * What both players share: the grid of the playlist that the player's own PlaylistManager loads,
 * or expands from the built-in string arrays and saves; the track info dialogs; the options menu.
 */
public abstract class PlayerActivity extends Activity implements PlaylistAdapter.Listener {

    /**
     * The service class that receives EXPAND; it must handle actions and send broadcasts under
     * prefix.
     */
    private final Class<? extends Service> manager;
    /**
     * Put before "action." and "broadcast.", so the same strings must be used by the manager named
     * in manager.
     */
    private final String prefix;
    private final String playlistFile;

    PlaylistAdapter adapter;
    // Text of the info dialog (2)
    String infoText;
    private TextView titleView;

    /**
     * Both PLAYLIST_LOADED and PLAYLIST_EXPANDED take the else branch, which shows whatever
     * getCurrentPlaylist returns.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No playlist file yet: expand the built-in playlist and save it
                setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expand = new Intent(prefix + "action.EXPAND", null, PlayerActivity.this, manager);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", playlistFile);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                // With SAVE_AFTER_EXPANDING set, the expanded playlist is written to playlistFile,
                // so the next launch can load it instead of expanding again.
                startService(expand);
            } else {
                Playlist playlist = getCurrentPlaylist();
                titleView.setText(playlist.title);
                adapter.show(playlist);
            }
        }
    };

    /**
     * A subclass passes its own manager, prefix and file, which lets two players keep separate
     * playlists.
     */
    PlayerActivity(Class<? extends Service> manager, String prefix, String playlistFile) {
        this.manager = manager;
        this.prefix = prefix;
        this.playlistFile = playlistFile;
    }

    /** The player's PlaylistManager's LOAD intent for its playlist file. */
    abstract Intent createLoadIntent();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        titleView = findViewById(R.id.playlist_title);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new PlaylistAdapter(this);
        grid.setAdapter(adapter);

        // The receiver is registered before the load intent is sent at the end of onCreate, so
        // none of the manager's replies can be missed.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver so the manager's later broadcasts don't reach an activity that
        // has been destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Hands a loaded item's file to AudioService, which plays it. */
    void play(AudioItem item, String file) {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_PATH, file);
        play.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(play);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress shown while track info is read; id 2 shows infoText in an alert
        // with a single OK button.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item uses R.id.settings as its id so that onOptionsItemSelected can recognise it.
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
