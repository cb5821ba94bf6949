/*
 * The same load, expand, save and cancel tests run against each of three PlaylistManager service
 * classes. Each one is described by a Manager record that holds its class, its prefix and its
 * static accessors. Actions are sent as prefix + "action." + word and broadcasts are read as
 * prefix + "broadcast." + word, while every extra uses the one fixed EXTRA prefix. Host delivers
 * the intents and runs them until quiet, after which the current playlist is read through the
 * accessor and the status through the reader functions, which also read the SharedPreferences file
 * named after the prefix.
 */
package com.el.alfa.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Load, expand, save, cancel and the status readers of each of the three PlaylistManager
 * generations, started with intents as the players start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for all three generations, even though their actions and
     * broadcasts each use the generation's own prefix.
     */
    private static final String EXTRA = "com.el.alfa.aslam.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** One manager generation and its own names. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The status reader and the three predicates take a ContextWrapper; the tests always pass
         * the Application.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> expanding;
        final Predicate<ContextWrapper> saving;

        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.expanding = expanding;
            this.saving = saving;
        }

        /**
         * A null data URI and the generation's class as the component send the intent to that one
         * service.
         */
        Intent intent(Context context, String action) {
            return new Intent(prefix + "action." + action, null, context, type);
        }
    }

    /**
     * The third generation has no plain loading or saving reader, so its combined readers are
     * used. The test at the end expects all three predicates of every generation to be true while
     * the status is EXPANDING.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1587009410_f200914a8f_PlaylistManager.class,
                Audioplayer_1587009410_f200914a8f_PlaylistManager.getActionPrefix(),
                Audioplayer_1587009410_f200914a8f_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1587009410_f200914a8f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587009410_f200914a8f_PlaylistManager::readStatus,
                Audioplayer_1587009410_f200914a8f_PlaylistManager::isLoading,
                Audioplayer_1587009410_f200914a8f_PlaylistManager::isExpanding,
                Audioplayer_1587009410_f200914a8f_PlaylistManager::isSaving),
        new Manager(Audioplayer_1587010115_a15661eaab_PlaylistManager.class,
                Audioplayer_1587010115_a15661eaab_PlaylistManager.getKeyPrefix(),
                Audioplayer_1587010115_a15661eaab_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1587010115_a15661eaab_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587010115_a15661eaab_PlaylistManager::getStatus,
                Audioplayer_1587010115_a15661eaab_PlaylistManager::isLoading,
                Audioplayer_1587010115_a15661eaab_PlaylistManager::isExpanding,
                Audioplayer_1587010115_a15661eaab_PlaylistManager::isSaving),
        new Manager(Audioplayer_1608208556_9df3c70e13_PlaylistManager.class,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager.getPrefix(),
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::readStatus,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::isExpanding,
                Audioplayer_1608208556_9df3c70e13_PlaylistManager::isSavingOrExpanding),
    };

    private Received listen(Manager manager) {
        String broadcast = manager.prefix + "broadcast.";
        // PLAYLIST_NOT_LOADED and ERROR carry their reason in the STATUS extra, which the tests
        // compare as a plain string.
        return new Received(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Title " + id);
        // A single item is enough to check the title after a load or a save.
        playlist.items.add(new AudioItem("One", "First", "http://audio.invalid/one.mp3", "music"));
        return playlist;
    }

    @Test
    public void loadAnswersLoadedOrWhyNot() throws Exception {
        for (Manager manager : MANAGERS) {
            Received got = listen(manager);
            // The file is written under the name "fresh" with a playlist whose id is also "fresh",
            // so the LOADED broadcast's PLAYLIST_ID can be compared with the name.
            new Playlist.PlaylistLoader(playlist("fresh")).write(app, "fresh");
            app.startService(manager.intent(app, "LOAD").putExtra(EXTRA + "FILENAME", "fresh"));
            Host.run();
            assertEquals("fresh", got.first(manager.prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("One", manager.current.get().items.get(0).title);
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

            try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
                out.write("{ not a playlist".getBytes("UTF-8"));
            }
            // Sleeping 5 ms makes the "fresh" file at least 5 ms old, which is more than the 1 ms
            // MAX_AGE_MILLISECS below, so that load has to answer STALE.
            Thread.sleep(5);
            // Clearing the earlier broadcasts makes indexes 0 to 2 line up with the three requests
            // that follow.
            got.intents.clear();
            app.startService(manager.intent(app, "LOAD").putExtra(EXTRA + "FILENAME", "fresh").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            app.startService(manager.intent(app, "LOAD").putExtra(EXTRA + "FILENAME", "none"));
            app.startService(manager.intent(app, "LOAD").putExtra(EXTRA + "FILENAME", "broken"));
            Host.run();
            // Exactly one PLAYLIST_NOT_LOADED arrives per request, in request order: a file that
            // is too old, a name with no file, and a file that is not a playlist.
            assertEquals(3, got.intents.size());
            String[] expected = {"STALE", "NOT_FOUND", "ERROR_LOADING"};
            for (int i = 0; i < 3; i++) {
                assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", got.intents.get(i).getAction());
                assertEquals(expected[i], got.intents.get(i).getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void expandBuildsItemsFromStringArraysAndSavesThem() {
        for (Manager manager : MANAGERS) {
            Received got = listen(manager);
            // The current playlist has an id but no items, so the three items checked below can
            // only come from the string arrays.
            manager.setCurrent.accept(new Playlist("built-in", "Built in"));
            app.startService(manager.intent(app, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "FILENAME", "expanded")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            Host.run();
            assertEquals("built-in", got.first(manager.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("expanded", got.first(manager.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // Index 1 has to combine the second entry of each of the four arrays: title,
            // description, file and track type.
            AudioItem second = manager.current.get().items.get(1);
            assertEquals(3, manager.current.get().items.size());
            assertEquals("River", second.title);
            assertEquals("Water and birds", second.description);
            assertEquals("http://audio.invalid/tracks/river.mp3", second.path);
            assertEquals("nature", second.trackType);

            // The current playlist is cleared before loading, so the three items seen afterwards
            // can only come from the saved file.
            manager.setCurrent.accept(null);
            app.startService(manager.intent(app, "LOAD").putExtra(EXTRA + "FILENAME", "expanded"));
            Host.run();
            assertEquals(3, manager.current.get().items.size());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrBroadcastsAnError() throws Exception {
        for (Manager manager : MANAGERS) {
            Received got = listen(manager);
            manager.setCurrent.accept(playlist("saved"));
            app.startService(manager.intent(app, "SAVE").putExtra(EXTRA + "FILENAME", "saved"));
            Host.run();
            assertEquals("saved", got.first(manager.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, "saved");
            assertEquals("Title saved", loader.read(app).title);
            // The loader's timestamp records when the file was written; it has to be within 60000
            // ms of now.
            assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

            // A SAVE without a FILENAME extra has to fail with an ERROR broadcast whose status is
            // ERROR_SAVING, and the status reader has to agree.
            app.startService(manager.intent(app, "SAVE"));
            Host.run();
            assertEquals("ERROR_SAVING", got.first(manager.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(app));
        }
    }

    @Test
    public void cancelStopsLaterWorkAndTheStatusReadersFollowTheStatus() {
        for (Manager manager : MANAGERS) {
            Received got = listen(manager);
            manager.setCurrent.accept(playlist("cancelled"));
            // CANCEL is queued before EXPAND, so the later expand is refused. It is answered with
            // CANCELLED_EXPANDING and the id of the current playlist.
            app.startService(manager.intent(app, "CANCEL"));
            app.startService(manager.intent(app, "EXPAND"));
            Host.run();
            Intent error = got.first(manager.prefix + "broadcast.ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals("cancelled", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertNull(got.first(manager.prefix + "broadcast.PLAYLIST_EXPANDED"));
            // one answer for one request, and the status stays cancelled
            assertEquals(1, got.intents.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
            assertFalse(manager.loading.test(app) || manager.expanding.test(app) || manager.saving.test(app));

            // The preferences file is named after the prefix minus its last character, so a prefix
            // ending in "." is stripped of that dot.
            String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
            // commit() writes synchronously, so the readers on the next line already see the new
            // STATUS.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
            assertTrue(manager.loading.test(app) && manager.expanding.test(app) && manager.saving.test(app));
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            // With LOADING, only the loading reader answers true, including the third generation's
            // combined loading-or-expanding reader.
            assertTrue(manager.loading.test(app) && !manager.expanding.test(app) && !manager.saving.test(app));
        }
    }
}
