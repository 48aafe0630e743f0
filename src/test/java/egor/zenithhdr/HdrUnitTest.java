/*
 * Exercises HDR blending through CameraView's calls into the native library. Synthetic grey scenes
 * are written as JPEGs to the paths CameraScreenTest.frame gives and blended with newhdr and
 * savehdr. Other tests hand bitmaps in with setbitmap and mix them with mix2, mixim9 and sateq.
 * Results are read back from hdrBitmap and alignOffsets on a view that the @Before method starts
 * anew for each test.
 */
package egor.zenithhdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.Random;

/** The native library hdr-unit, through CameraView's own calls, on frames written where the app reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HdrUnitTest {

    private CameraView view;

    /**
     * Starts the app and draws two frames before every test, so each test begins on a running CAM
     * screen.
     */
    @Before
    public void start() {
        view = Launch.start().cw;
        User.frames(view, 2);
    }

    /**
     * A 1600x1200 frame: background grey with a rectangle of another grey, 480x400 from x, y, on
     * ground of 24 px cells that is textured as a photo is, each cell's grey from texture / 2 to
     * texture * 3 / 2, the same in every frame.
     */
    private static Bitmap scene(int background, int texture, int rect, int x, int y) {
        Bitmap frame = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(background, background, background));
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        // Seed 1 gives every call the same sequence of cell greys, so two scenes differ only in
        // the greys and position passed in.
        Random cells = new Random(1);
        // The ground reaches 240 px beyond the rectangle on the left and right, 192 px above it
        // and 200 below it. It moves with the rectangle, so a shifted scene shifts its texture
        // too, and alignment has detail to match.
        for (int cy = y - 192; cy < y + 600; cy += 24) {
            for (int cx = x - 240; cx < x + 720; cx += 24) {
                // nextFloat lies in [0, 1), so the greys run from texture / 2 to just under
                // texture * 3 / 2. For example, texture 60 gives 30 to 89.
                int grey = (int) (texture * (0.5f + cells.nextFloat()));
                paint.setColor(Color.rgb(grey, grey, grey));
                canvas.drawRect(cx, cy, cx + 24, cy + 24, paint);
            }
        }
        // The rectangle is drawn after the ground, so it covers the cells beneath it.
        paint.setColor(Color.rgb(rect, rect, rect));
        canvas.drawRect(x, y, x + 480, y + 400, paint);
        return frame;
    }

    /**
     * The set's folder is created first, since the test may write into it before any bracket has
     * been shot.
     */
    private static void write(Bitmap frame, int set, int k) throws Exception {
        CameraScreenTest.frame(set, k).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(CameraScreenTest.frame(set, k))) {
            // Quality 100 keeps JPEG loss small enough for the grey checks to hold within 2 or 3.
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Every scene pixel has equal channels, so green alone gives its grey.
     */
    private static int grey(Bitmap b, int x, int y) {
        return Color.green(b.getPixel(x, y));
    }

    @Test
    public void blendTakesBrightAreasFromTheDarkFrameAndAlignsItsShift() throws Exception {
        // Frame 2 is darker and shifted by 24, -16 px: 3, -2 in the 1/8 preview.
        write(scene(10, 60, 250, 800, 640), 1, 1);
        write(scene(2, 24, 120, 824, 624), 1, 2);
        view.newhdr(1);

        assertArrayEquals(new int[] {3, -2}, new int[] {view.alignOffsets[0], view.alignOffsets[1]});
        // At 1/8 scale, frame 1's rectangle covers 100..159 by 80..129. Outside it, at 50, 50,
        // frame 1's dark background 10 stays; inside, where frame 1's 250 is too bright, the blend
        // takes frame 2's 120.
        assertEquals(10, grey(view.hdrBitmap, 50, 50), 2);
        assertEquals(120, grey(view.hdrBitmap, 130, 105), 3);
        // Just inside the rectangle's left edge: no band of unaligned background.
        assertEquals(120, grey(view.hdrBitmap, 101, 105), 3);

        view.savehdr(1);
        assertEquals(1600, view.hdrBitmap.getWidth());
        assertEquals(10, grey(view.hdrBitmap, 400, 400), 2);
        // At full size the rectangle covers 800..1279 by 640..1039, so 400, 400 is background and
        // 804, 840 lies just inside its left edge.
        assertEquals(120, grey(view.hdrBitmap, 804, 840), 3);
    }

    @Test
    public void fullSizeMixInAnyOrderEqualsTheOrderedPreviewMix() {
        // Frames 1..3 whose brightness spans 0..255, each frame darker than the one before.
        Bitmap[] f = new Bitmap[4];
        for (int k = 1; k <= 3; k++) {
            f[k] = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 64 * 48; i++) {
                // v rises with the pixel index and is scaled by (4 - k) / 3, so frame 1 spans
                // 0..255, frame 2 spans 0..170 and frame 3 spans 0..85.
                int v = (i * 255 / (64 * 48 - 1)) * (4 - k) / 3;
                f[k].setPixel(i % 64, i / 64, Color.rgb(v, (v * 7 + i) % 256 * (4 - k) / 3, 255 - v));
            }
        }
        // The gate tables for frames 2 and 3 carry the values SetsTest finds in gateStart,
        // gateFull, gateFullEnd and gateEnd after a three-frame bracket is opened.
        int[] gs = {0, 0, 0, 85, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] gf = {0, 0, 65, 170, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] fe = {0, 0, 190, 255, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] ge = {0, 0, 305, 255, 0, 0, 0, 0, 0, 0, 0, 0};
        // All offsets are zero, so no frame is shifted.
        int[] aofs = new int[24];
        CameraView.setbitmap(2, f[2]);
        CameraView.setbitmap(3, f[3]);

        Bitmap forward = f[1].copy(Bitmap.Config.ARGB_8888, true);
        // free(0) runs before each pass, so both orders start from the same library state.
        CameraView.free(0);
        view.mix2(forward, 2, 2, aofs, 0, 0, 64, 48, 3, gs, gf, fe, ge);
        view.mix2(forward, 3, 3, aofs, 0, 0, 64, 48, 3, gs, gf, fe, ge);
        Bitmap backward = f[1].copy(Bitmap.Config.ARGB_8888, true);
        CameraView.free(0);
        view.mix2(backward, 3, 3, aofs, 0, 0, 64, 48, 3, gs, gf, fe, ge);
        view.mix2(backward, 2, 2, aofs, 0, 0, 64, 48, 3, gs, gf, fe, ge);
        // Mixing frame 3 before frame 2 gives the same image as the reverse order.
        assertTrue(forward.sameAs(backward));
        assertFalse(forward.sameAs(f[1]));

        // mixim9 also reads frame 1 under indices 0 and 1, so it is loaded there before the
        // ordered mix.
        CameraView.setbitmap(0, f[1]);
        CameraView.setbitmap(1, f[1]);
        Bitmap ordered = f[1].copy(Bitmap.Config.ARGB_8888, true);
        CameraView.mixim9(ordered, gs, gf, fe, ge, aofs, 3, 3, 0, 0, 1);
        // A tolerance of 1 per channel allows for rounding between the two paths.
        for (int i = 0; i < 64 * 48; i++) {
            int a = forward.getPixel(i % 64, i / 64), b = ordered.getPixel(i % 64, i / 64);
            assertEquals(Color.red(a), Color.red(b), 1);
            assertEquals(Color.green(a), Color.green(b), 1);
            assertEquals(Color.blue(a), Color.blue(b), 1);
        }
        CameraView.free(0);
    }

    @Test
    public void sateqResaturatesByHue() {
        int cyan = Color.rgb(40, 200, 200), red = Color.rgb(200, 40, 40);
        Bitmap b = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        b.setPixels(new int[] {cyan, red, Color.GRAY}, 0, 3, 0, 0, 3, 1);
        // With every hue slider at 128, colours come back unchanged, as the next assertion shows.
        int[] sat = {0, 128, 128, 128, 128, 128, 128, 128, 128, 0};
        CameraView.sateq(b, sat);
        assertArrayEquals(new int[] {cyan, red, Color.GRAY}, new int[] {b.getPixel(0, 0), b.getPixel(1, 0), b.getPixel(2, 0)});

        // Slider 1 (180 degrees) at 0 greys cyan and leaves red; the range form only touches its span.
        sat[1] = 0;
        // The cyan pixel, at index 0, lies outside span 1..3 and keeps its colour.
        CameraView.sateq(b, sat, 1, 3);
        assertEquals(cyan, b.getPixel(0, 0));
        CameraView.sateq(b, sat);
        // Cyan loses its saturation and goes to grey at its brightest channel, 200; red lies far
        // from 180 degrees and keeps its colour, and grey has no hue to change.
        assertEquals(Color.rgb(200, 200, 200), b.getPixel(0, 0));
        assertEquals(red, b.getPixel(1, 0));
        assertEquals(Color.GRAY, b.getPixel(2, 0));
    }
}
