/*
 * Setup and an idle main looper come first, so the connection attempt and its toast have settled
 * before the view tree is walked and drawn. The NATIVE graphics mode makes the draw produce real
 * pixels rather than an empty bitmap.
 */
package com.dr.livedisplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start (see README): launches MainActivity in Robolectric as Android would, with the
 * simulated display plugged in under the ids SetupD2xxLibrary names (none with -Ddisplay=none),
 * prints what the screen shows and saves it to target/screen.png. It asserts nothing, and its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Any value other than none, or no property at all, plugs the display in.
        D2xxManager.plugDisplay(!"none".equals(System.getProperty("display")), 0x0403, 0xada1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        print(activity.findViewById(android.R.id.content));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which exists only because setup has laid out the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        // Ends the activity as Android would, since nothing else tears it down.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the tree depth first and prints only TextViews, which include buttons and checkboxes;
     * other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": \""
                    + text.getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
