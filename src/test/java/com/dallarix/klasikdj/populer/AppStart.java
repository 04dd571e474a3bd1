/*
 * Launches each of the three player screens in Robolectric with native graphics and runs the
 * services the launch started, so that the playlist manager fills the track list. It then checks
 * that at least one track row exists. Finally it draws the window's decor view into a bitmap and
 * writes it as a PNG under target/. The steps must run in this order: the services run and the
 * main looper idles before the list is read, then the view is drawn.
 */
package com.dallarix.klasikdj.populer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric: each player screen as Android launches it, with its playlist
 * manager run, then a screenshot of it in target/. Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        // Each call builds its own StartedServices and activity, so the screens share no started
        // services; the name becomes the PNG file name.
        screenshot(AudioplayerActivity.class, "audioplayer");
        screenshot(Audioplayer_1623296225_f407d104a1.class, "f407d104a1");
        screenshot(Audioplayer_1623301022_bd4b8aa649.class, "bd4b8aa649");
    }

    private static void screenshot(Class<? extends Activity> screen, String name) throws IOException {
        // Made before the activity is built, so it is in place when setup starts the playlist
        // manager.
        StartedServices services = new StartedServices();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        services.runAll();
        // Runs the work the services posted to the main looper, such as the list update, before
        // the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // A list with no tracks would give a screenshot with no tracks, so the run fails here
        // instead.
        assertTrue("no track listed", list.getChildCount() > 0);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Made absolute so that the printed path can be opened as it stands.
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
