package com.el.alfa.aslam;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void gridShowsThePlaylist() {
        Audioplayer_1587010115_a15661eaab player = Robolectric.buildActivity(Audioplayer_1587010115_a15661eaab.class).setup().get();
        Host.run();
        RecyclerView grid = player.findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getItemCount());
    }
}
