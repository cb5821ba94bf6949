/*
 * Each test starts one launcher activity through Robolectric's full activity setup and hands the
 * work it started to Host until the app is quiet. It then walks the window's view tree for the
 * texts that are actually visible, prints them, renders the whole window into a bitmap and writes
 * it as a PNG named after the activity class. The test fails if PNG compression fails or if
 * "Morning" is not among the visible texts.
 */
package com.el.alfa.aslam;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: Robolectric starts each launcher activity as Android would, lets
 * its playlist load, prints the texts its screen shows and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void player1587010115() throws Exception {
        show(Audioplayer_1587010115_a15661eaab.class);
    }

    @Test
    public void player1608208556() throws Exception {
        show(Audioplayer_1608208556_9df3c70e13.class);
    }

    private static void show(Class<? extends Activity> launcher) throws Exception {
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        // Host.run delivers the service intents started during setup and idles the main looper
        // until they are handled, so the texts and the screenshot show the finished screen rather
        // than the first empty layout.
        Host.run();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println(launcher.getSimpleName() + " shows: " + texts);
        // setup() has already measured and laid out the window, so the decor view has a nonzero
        // size; Bitmap.createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + launcher.getSimpleName() + ".png");
        // mkdirs is needed on the first run, when target/screens does not exist yet and
        // FileOutputStream would fail; its false result when the folder already exists is
        // harmless.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        assertTrue(texts.contains("Morning"));
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a view that is hidden itself or sits under a hidden ancestor, so
        // off-screen labels and empty labels are left out of the list.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth first and pre-order, so the printed texts follow the order of the
            // view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
