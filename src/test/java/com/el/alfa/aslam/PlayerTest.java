/*
 * Both player activities are started as Android starts them, and each test repeats its checks for
 * player 0 and player 1. savePlaylist stores the player's own playlist file with three items
 * served by AudioServer, so starting the player shows a grid whose taps download from the local
 * server. tap() and longPress() click grid items and then let Host run the started services until
 * the expected broadcast or dialog appears. ShadowMediaPlayer and ShadowMediaMetadataRetriever are
 * fed per file, after the download reveals the local path. Host.restart checks that a fresh
 * process reuses the files already kept on disk.
 */
package com.el.alfa.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Both players' grid, playback and track info, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * PLAYERS and PLAYLIST_FILES are parallel arrays, so index 0 or 1 selects a player class and
     * that player's playlist file name together.
     */
    private static final Class<?>[] PLAYERS = {Audioplayer_1587010115_a15661eaab.class, Audioplayer_1608208556_9df3c70e13.class};
    private static final String[] PLAYLIST_FILES = {Audioplayer_1587010115_a15661eaab.PLAYLIST_FILE, Audioplayer_1608208556_9df3c70e13.PLAYLIST_FILE};

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AudioServer server = new AudioServer();

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> player) {
        // setup() takes the activity through create, start, resume and visible. Host.run then
        // handles the services the activity started, such as its playlist work.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) player).setup().get();
        Host.run();
        return activity;
    }

    /** Saves a playlist whose items come from the local audio server, as the player's own file. */
    private void savePlaylist(int player) throws Exception {
        // Item 0 downloads and plays, item 1 gets a 404, and item 2 serves the same bytes under a
        // different URL because of the query string, so it gets its own cache file that can be
        // given failing metadata.
        Playlist playlist = new Playlist("local", "Local songs");
        playlist.items.add(new AudioItem("Song", "A song", server.url("/song.mp3"), "music"));
        playlist.items.add(new AudioItem("Missing", "Not there", server.url("/missing.mp3"), "music"));
        playlist.items.add(new AudioItem("Broken", "Bad tags", server.url("/song.mp3?broken"), "music"));
        // Writing the playlist under the player's own file name makes the next start show these
        // three items instead of the built-in ones.
        new Playlist.PlaylistLoader(playlist).write(app, PLAYLIST_FILES[player]);
    }

    private static RecyclerView.ViewHolder item(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out; the
        // three items these tests use fit on the screen.
        return ((RecyclerView) activity.findViewById(R.id.grid)).findViewHolderForAdapterPosition(position);
    }

    /** Taps an item and waits until its download ends, or the cache has it; returns its local file, or null. */
    private static String tap(Activity activity, int position) {
        // The URL is read before the click so the wait below can match broadcasts about this item
        // only.
        String url = ((PlaylistAdapter.Holder) item(activity, position)).item.path;
        // The receiver is created before the click, so a broadcast sent while the click is being
        // handled is not missed.
        Received got = new Received("com.el.alfa.aslam.AudioCache.broadcast.DOWNLOADED", "com.el.alfa.aslam.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.el.alfa.aslam.AudioCache.broadcast.ERROR");
        item(activity, position).itemView.performClick();
        // DOWNLOADED and ALREADY_IN_CACHE name the item in FROM_URI, while ERROR names it in FILE,
        // so either extra may match.
        Host.runUntil(() -> got.intents.stream().anyMatch(intent -> url.equals(intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI"))
                || url.equals(intent.getStringExtra("com.el.alfa.aslam.extra.FILE"))));
        Host.run();
        // For an ERROR the last broadcast has no TO_PATH, so a failed tap returns null.
        return got.intents.get(got.intents.size() - 1).getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
    }

    /** Long-presses an item and waits for a new info dialog. */
    private static AlertDialog longPress(Activity activity, int position) {
        // The dialog shown before the press is remembered so that an older dialog is never
        // returned as the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        item(activity, position).itemView.performLongClick();
        Host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog and appears while info is being
            // gathered, so it is skipped until the real info dialog is showing.
            return dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void gridShowsTheExpandedPlaylistThenTheSavedOne() {
        for (Class<?> player : PLAYERS) {
            Activity activity = start(player);
            RecyclerView grid = activity.findViewById(R.id.grid);
            // Three items are expected from the built-in playlist, and the first one is labelled
            // "Morning".
            assertEquals(3, grid.getAdapter().getItemCount());
            assertEquals("Morning", ((TextView) item(activity, 0).itemView).getText());
            assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        }
        // The second round starts each player again and requires the file written in the first
        // round to exist, so the grid now comes from the saved playlist.
        for (int player = 0; player < 2; player++) {
            assertTrue(app.getFileStreamPath(PLAYLIST_FILES[player]).exists());
            RecyclerView grid = start(PLAYERS[player]).findViewById(R.id.grid);
            assertEquals(3, grid.getAdapter().getItemCount());
        }
    }

    @Test
    public void aTapPlaysTheDownloadedItemOrShowsWhyNot() throws Exception {
        // Every data source gets a 60000 ms duration and no preparation delay, so the shadow
        // player can prepare whatever file was downloaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int player = 0; player < 2; player++) {
            savePlaylist(player);
            Activity activity = start(PLAYERS[player]);

            tap(activity, 0);
            AudioService audio = Host.service(AudioService.class);
            assertTrue(audio.player.isPlaying());
            // The playback notification takes its title from the item's title and its text from
            // the playlist's title.
            assertEquals("Song", shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));
            assertEquals("Local songs", shadowOf(audio).getLastForegroundNotification().extras.getString("android.text"));

            tap(activity, 1);
            // The 404 from the missing item is shown to the user as a toast that includes the
            // status code.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        }
    }

    @Test
    public void aLongPressShowsTheTrackInfoDialog() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int player = 0; player < 2; player++) {
            savePlaylist(player);
            Activity activity = start(PLAYERS[player]);
            String song = tap(activity, 0);
            // The metadata can only be registered after the tap, because the tap is what returns
            // the local file path the retriever will be asked about.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
            String broken = tap(activity, 2);
            // Item 2's own local file makes the retriever throw, which drives the failure path
            // checked at the end of the loop.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("bad tags"));

            String info = message(longPress(activity, 0));
            assertTrue(info, info.contains("Song") && info.contains("The Artist") && info.contains("The Album") && info.contains("Jazz"));
            // Player 0 shows the item description in the dialog, while player 1 shows the item URL
            // instead.
            assertTrue(info, info.contains(player == 0 ? "A song" : server.url("/song.mp3")));

            String plain = message(longPress(activity, 1));
            // Item 1 was never downloaded, so its dialog is still shown, but it carries no
            // metadata from the retriever.
            assertTrue(plain, plain.contains("Missing") && !plain.contains("The Artist"));

            // The toast count is taken first, so the wait below ends on the new "Unable to get
            // track info" toast and not on an earlier one.
            int toasts = ShadowToast.shownToastCount();
            item(activity, 2).itemView.performLongClick();
            // The progress dialog is checked right after the press, before any Host run, so it has
            // to appear synchronously.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Host.runUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void afterARestartTheFirstTapAndLongPressUseTheKeptFile() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int player = 0; player < 2; player++) {
            savePlaylist(player);
            // The first tap downloads the song, and its local path is kept to compare after the
            // restarts.
            String song = tap(start(PLAYERS[player]), 0);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");

            // After a restart nothing is held in memory, so finding "The Artist" shows that the
            // long press located the kept file without tapping first.
            Host.restart();
            Activity activity = start(PLAYERS[player]);
            String info = message(longPress(activity, 0));
            assertTrue(info, info.contains("The Artist"));
            Host.restart();
            activity = start(PLAYERS[player]);
            // After the second restart the first tap returns the same path and hands that file to
            // the player, so the cached copy is used instead of a new download.
            assertEquals(song, tap(activity, 0));
            assertEquals(DataSource.toDataSource(song), shadowOf(Host.service(AudioService.class).player).getDataSource());
        }
    }
}
