/*
 * Robolectric tests, run on a 640x360 dp screen unless a test sets its own, of two things. The
 * grid's column count follows the window width only while the "adaptive_columns" preference is on.
 * The settings screen, opened from the player's menu, shows that preference as a checkbox whose
 * title wraps and whose clicks flip it. The grid helper writes the preference before it builds an
 * activity, so each setting is in place when the layout is first made.
 */
package com.el.alfa.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Adaptive columns and the settings checkbox that turns them on or off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class SettingsTest {

    private static RecyclerView grid(boolean adaptive) {
        // commit writes synchronously, so the value is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adaptive_columns", adaptive).commit();
        Audioplayer_1608208556_9df3c70e13 player = Robolectric.buildActivity(Audioplayer_1608208556_9df3c70e13.class).setup().get();
        Host.run();
        return player.findViewById(R.id.grid);
    }

    /**
     * The span count of the grid's layout manager is its number of columns.
     */
    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void adaptiveColumnsFollowTheWidthOnlyWhenTurnedOn() {
        // smallest width 360 gives columns near 180 px: 640 px wide makes 4 of them
        RecyclerView grid = grid(true);
        assertEquals(4, columns(grid));
        // the grid leaves its window and comes back: fitted anew to the same width, not grown
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        Host.run();
        assertEquals(4, columns(grid));
        // A new activity with the setting off keeps 2 columns on the same 640 dp width.
        assertEquals(2, columns(grid(false)));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCheckboxWrapsItsTitleAndTurnsTheSettingOnAndOff() {
        Audioplayer_1587010115_a15661eaab player = Robolectric.buildActivity(Audioplayer_1587010115_a15661eaab.class).setup().get();
        assertTrue(shadowOf(player).clickMenuItem(R.id.settings));
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Idling the main looper runs the work posted to it, so the preference list exists with
        // its rows before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first row is expected to be the adaptive-columns checkbox, which the title check
        // below confirms.
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        // On a 320 dp wide screen, with native text measuring, the title must take more than one
        // line.
        assertTrue(title.getLineCount() > 1);

        // The setting starts off, and each click on the row flips the stored value.
        assertFalse(ScreenUtils.useAdaptiveColumns(settings));
        row.performClick();
        assertTrue(ScreenUtils.useAdaptiveColumns(settings));
        row.performClick();
        assertFalse(ScreenUtils.useAdaptiveColumns(settings));
    }
}
