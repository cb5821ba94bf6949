package com.el.alfa.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

/**
 * Player: shows its playlist in a grid; a tap plays an item, a long press shows its track info.
 */
public class Audioplayer_1587010115_a15661eaab extends Activity implements PlaylistAdapter.Listener {

    static final String PLAYLIST_FILE = "playlist_1587010115";
    static final String CACHE_NAME = "audio_cache_1587010115";

    private static final String PREFIX = Audioplayer_1587010115_a15661eaab_PlaylistManager.getKeyPrefix();
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Kept message of the last failed load
    String errorMessage;
    // Track info shown by dialog 2
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;
    private String infoText;

    private TextView titleView;
    private PlaylistAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_NOT_LOADED.equals(intent.getAction())) {
                // No playlist file yet: expand the built-in playlist and save it
                Audioplayer_1587010115_a15661eaab_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expand = new Intent(PREFIX + "action.EXPAND", null, Audioplayer_1587010115_a15661eaab.this,
                        Audioplayer_1587010115_a15661eaab_PlaylistManager.class);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expand.putExtra("com.el.alfa.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                Playlist playlist = Audioplayer_1587010115_a15661eaab_PlaylistManager.getCurrentPlaylist();
                titleView.setText(playlist.title);
                adapter.show(playlist);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        titleView = (TextView) findViewById(R.id.playlist_title);
        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new PlaylistAdapter(this);
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
        filter.addAction(BROADCAST_NOT_LOADED);
        filter.addAction(BROADCAST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1587010115_a15661eaab_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AudioItem item) {
        new ItemLoader(this, CACHE_NAME).load(item, new Audioplayer_1587010115_a15661eaab$16(this, item));
    }

    @Override
    public void onItemLongClick(AudioItem item) {
        showDialog(3);
        new ItemLoader(this, CACHE_NAME).readTrackInfo(item, new Audioplayer_1587010115_a15661eaab$17(this, item),
                new Audioplayer_1587010115_a15661eaab$18(this, item), new Audioplayer_1587010115_a15661eaab$19(this));
    }

    /**
     * Plays a loaded item; a failed load shows the kept error message.
     */
    static void access$3300(Audioplayer_1587010115_a15661eaab outer, AudioItem item, LoadResult result) {
        if (result.file != null) {
            Intent play = new Intent(AudioService.ACTION_PLAY, null, outer, AudioService.class);
            play.putExtra(AudioService.EXTRA_PATH, result.file);
            play.putExtra(AudioService.EXTRA_TITLE, item.title);
            outer.startService(play);
        } else {
            Toast.makeText(outer, outer.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the info dialog of an earlier item, so that dialog 2 is made anew.
     */
    static void access$5300(Audioplayer_1587010115_a15661eaab outer) {
        outer.infoReady = false;
        outer.removeDialog(2);
    }

    /**
     * Puts the info fields into the text that dialog 2 shows.
     */
    static void access$5100(Audioplayer_1587010115_a15661eaab outer) {
        outer.infoText = outer.getString(R.string.info_format, outer.infoTitle, outer.infoArtist, outer.infoAlbum,
                outer.infoGenre, outer.infoComment, outer.infoDescription);
    }

    /**
     * Redraws the grid.
     */
    static void access$5500(Audioplayer_1587010115_a15661eaab outer) {
        outer.adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
