/*
 * Starts the app the way the tests do, lets it run for about a second of looper and real time,
 * then draws the whole window into a bitmap and writes it as a PNG under target. It asserts
 * nothing; the printed line names the activity that was reached, which is the splash if the splash
 * never moved on.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import testsupport.AppTestSupport;

/**
 * The start command (README): the app started as Android would under Robolectric, with the
 * stand-in servers, and a picture of its screen written to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity screen = AppTestSupport.startApp();
        // a second for the screen to settle: lists, thumbnails
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the file path is relative to the
        // working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + screen.getClass().getName() + "; screen written to " + png.getAbsolutePath());
    }
}
