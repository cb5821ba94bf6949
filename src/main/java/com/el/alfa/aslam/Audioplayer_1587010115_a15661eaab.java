package com.el.alfa.aslam;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player: shows its playlist in a grid; a tap plays an item, a long press shows its track info.
 */
public class Audioplayer_1587010115_a15661eaab extends PlayerActivity {

    static final String PLAYLIST_FILE = "playlist_1587010115";
    static final String CACHE_NAME = "audio_cache_1587010115";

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

    public Audioplayer_1587010115_a15661eaab() {
        super(Audioplayer_1587010115_a15661eaab_PlaylistManager.class,
                Audioplayer_1587010115_a15661eaab_PlaylistManager.getKeyPrefix(), PLAYLIST_FILE);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1587010115_a15661eaab_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587010115_a15661eaab_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587010115_a15661eaab_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onItemClick(AudioItem item) {
        new ItemLoader(this, CACHE_NAME).load(item, new Audioplayer_1587010115_a15661eaab_LoadListener(this, item));
    }

    @Override
    public void onItemLongClick(AudioItem item) {
        showDialog(3);
        new ItemLoader(this, CACHE_NAME).readTrackInfo(item, new Audioplayer_1587010115_a15661eaab_TrackInfoListener(this, item),
                new Audioplayer_1587010115_a15661eaab_NoTrackInfo(this, item), new Audioplayer_1587010115_a15661eaab_TrackInfoFailed(this));
    }

    /**
     * Plays a loaded item; a failed load shows the kept error message.
     */
    static void handleLoadResult(Audioplayer_1587010115_a15661eaab outer, AudioItem item, LoadResult result) {
        if (result.file != null) {
            outer.play(item, result.file);
        } else {
            Toast.makeText(outer, outer.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the info dialog of an earlier item, so that dialog 2 is made anew.
     */
    static void resetPlayerState(Audioplayer_1587010115_a15661eaab outer) {
        outer.infoReady = false;
        outer.removeDialog(2);
    }

    /**
     * Puts the info fields into the text that dialog 2 shows.
     */
    static void prepareTrackView(Audioplayer_1587010115_a15661eaab outer) {
        outer.infoText = outer.getString(R.string.info_format, outer.infoTitle, outer.infoArtist, outer.infoAlbum,
                outer.infoGenre, outer.infoComment, outer.infoDescription);
    }

    /**
     * Redraws the grid.
     */
    static void refreshDisplay(Audioplayer_1587010115_a15661eaab outer) {
        outer.adapter.notifyDataSetChanged();
    }
}
