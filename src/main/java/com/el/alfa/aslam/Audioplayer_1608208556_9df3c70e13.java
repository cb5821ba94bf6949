package com.el.alfa.aslam;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player: shows its playlist in a grid; a tap plays an item, a long press shows its track info
 * with the item's path.
 */
public class Audioplayer_1608208556_9df3c70e13 extends PlayerActivity {
    static final String PLAYLIST_FILE = "playlist_1608208556";
    static final String CACHE_NAME = "audio_cache_1608208556";

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    public Audioplayer_1608208556_9df3c70e13() {
        super(Audioplayer_1608208556_9df3c70e13_PlaylistManager.class,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager.getPrefix(), PLAYLIST_FILE);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1608208556_9df3c70e13_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608208556_9df3c70e13_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608208556_9df3c70e13_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onItemClick(AudioItem item) {
        new ItemLoader(this, CACHE_NAME).load(item, new Audioplayer_1608208556_9df3c70e13_LoadListener(this, item));
    }

    @Override
    public void onItemLongClick(AudioItem item) {
        showDialog(3);
        new ItemLoader(this, CACHE_NAME).readTrackInfo(item, new Audioplayer_1608208556_9df3c70e13_TrackInfoListener(this, item),
                new Audioplayer_1608208556_9df3c70e13_NoTrackInfo(this, item), new Audioplayer_1608208556_9df3c70e13_TrackInfoFailed(this));
    }

    /**
     * Plays a loaded item; a failed load shows the kept error message.
     */
    void handleLoadResult(AudioItem item, LoadResult result) {
        if (result.file != null) {
            play(item, result.file);
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the info dialog of an earlier item, so that dialog 2 is made anew.
     */
    static void resetPlayerState(Audioplayer_1608208556_9df3c70e13 audioplayer) {
        audioplayer.trackInfoReady = false;
        audioplayer.removeDialog(2);
    }

    /**
     * Puts the info fields into the text that dialog 2 shows.
     */
    static void prepareTrackView(Audioplayer_1608208556_9df3c70e13 audioplayer) {
        audioplayer.infoText = audioplayer.getString(R.string.info_format, audioplayer.infoTitle, audioplayer.infoArtist,
                audioplayer.infoAlbum, audioplayer.infoGenre, audioplayer.infoComment, audioplayer.infoPath);
    }

    /**
     * Redraws the grid.
     */
    static void refreshDisplay(Audioplayer_1608208556_9df3c70e13 audioplayer) {
        audioplayer.adapter.notifyDataSetChanged();
    }
}
