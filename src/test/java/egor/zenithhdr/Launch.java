package egor.zenithhdr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, as a phone starts it, and does the window
 * system's part: the surface, then a frame drawn about every 33 ms of main-looper time.
 * {@code mvn -q test -Dtest=Launch [-Dframes=N]} writes the last frame to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launch {

    private static Bitmap screen;

    /** Creates LiveCameraActivity and hands its CameraView the surface at the view's size. */
    static LiveCameraActivity start() {
        LiveCameraActivity activity = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraView view = activity.cw;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        return activity;
    }

    /** Draws one frame on a fresh black buffer, then lets the main looper run for 33 ms. */
    static Bitmap frame(CameraView view) {
        screen.eraseColor(Color.BLACK);
        view.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        return screen;
    }

    @Test
    public void run() throws IOException {
        CameraView view = start().cw;
        for (int i = Integer.getInteger("frames", 60); i > 0; i--) {
            frame(view);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
