package egor.zenithhdr;

import static egor.zenithhdr.CameraScreenTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * From a bracket the app shot to a saved photo, driven as a user does. The view is
 * 1280x720 (a unit is 144 px); on SEL a thumbnail cell is 320 x 272 px from 14, 36.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SetsTest {

    private LiveCameraActivity activity;
    private CameraView view;

    /** Starts the app and shoots set 1, then copies its frames to sets 2..sets. */
    private void shootSets(int sets) throws Exception {
        activity = Launch.start();
        view = activity.cw;
        User.frames(view, 2);
        User.tap(view, 1208, 504);
        CameraScreenTest.shoot(view);
        for (int n = 2; n <= sets; n++) {
            for (int k = 1; k <= 3; k++) {
                Files.copy(frame(1, k).toPath(), frame(n, k).toPath());
            }
        }
    }

    private static File photo(int set) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Zenith HDR/PHOTO-" + set + ".jpg");
    }

    /** The film button, then the first thumbnail. */
    private void selectFirstSet() {
        User.tap(view, 72, 72);
        User.tap(view, 150, 150);
    }

    /** Shoots set 1 and opens it on PRO. */
    private void openSet() throws Exception {
        shootSets(1);
        selectFirstSet();
        User.tap(view, 712, 648);
    }

    /** Opens set 1 and processes it to COL. */
    private void processSet() throws Exception {
        openSet();
        User.tap(view, 1208, 648);
        User.frames(view, 2);
    }

    private static float saturation(int p) {
        float[] hsv = new float[3];
        Color.colorToHSV(p, hsv);
        return hsv[1];
    }

    private static int lum(int p) {
        return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
    }

    @Test
    public void filmShowsTheSetsThumbnailsPageByPage() throws Exception {
        shootSets(10);
        User.tap(view, 72, 72);
        assertEquals(view.SEL, view.regim);
        for (int i = 0; i < 8; i++) {
            assertNotNull(view.thumb[i]);
            assertEquals(i + 1, view.thumbIds[i]);
        }
        assertEquals(160, view.thumb[0].getWidth());
        assertNotNull(view.thumb[8]);
        // The thumbnail is drawn in its cell: the scene's green ground at its bottom.
        int ground = Launch.frame(view).getPixel(150, 215);
        assertTrue(Color.green(ground) > Color.red(ground) + 10);

        User.tap(view, 1208, 648);
        assertArrayEquals(new int[] {8, 9, 10, -1}, new int[] {view.thumbIds[0], view.thumbIds[1], view.thumbIds[2], view.thumbIds[3]});
        assertNull(view.thumb[8]);
        User.tap(view, 72, 648);
        assertEquals(1, view.thumbIds[0]);

        User.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(view.CAM, view.regim);
    }

    @Test
    public void aTapSelectsASetAndDelDeletesItsFramesOnly() throws Exception {
        shootSets(2);
        selectFirstSet();
        assertEquals(0, view.selk);
        User.tap(view, 424, 648);
        assertFalse(frame(1, 1).exists());
        assertFalse(frame(1, 3).exists());
        assertTrue(frame(2, 1).exists());
        assertEquals(2, view.thumbIds[0]);
        User.frames(view, 2);
        assertTrue(frame(2, 1).exists());
        // An empty cell offers no OPEN.
        User.tap(view, 484, 150);
        User.tap(view, 712, 648);
        assertEquals(view.SEL, view.regim);
    }

    @Test
    public void viewHandsTheSavedPhotoToAViewer() throws Exception {
        shootSets(1);
        photo(1).createNewFile();
        selectFirstSet();
        assertEquals(1, view.thumbSaved[0]);
        User.tap(view, 568, 648);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + photo(1).getAbsolutePath(), intent.getDataString());
        assertEquals("image/*", intent.getType());
    }

    @Test
    public void openBlendsAFirstPreviewOfTheSet() throws Exception {
        openSet();
        assertEquals(view.PRO, view.regim);
        assertEquals(1, view.setNumber);
        assertEquals(3, view.kolim);
        assertArrayEquals(new int[] {85, 170, 255}, new int[] {view.levels[1], view.levels[2], view.levels[3]});
        assertEquals(320, view.hdrBitmap.getWidth());
        assertArrayEquals(new int[] {0, 65, 190, 305}, new int[] {view.gateStart[2], view.gateFull[2], view.gateFullEnd[2], view.gateEnd[2]});
        assertArrayEquals(new int[] {85, 170, 255, 255}, new int[] {view.gateStart[3], view.gateFull[3], view.gateFullEnd[3], view.gateEnd[3]});
        // The sky, too bright in frame 1, comes from the darker frames.
        Bitmap first = BitmapFactory.decodeFile(frame(1, 1).getPath());
        assertTrue(lum(view.hdrBitmap.getPixel(40, 40)) < lum(first.getPixel(320, 320)) - 30);
    }

    private int[] preview() {
        int[] px = new int[320 * 240];
        view.hdrBitmap.getPixels(px, 0, 320, 0, 0, 320, 240);
        return px;
    }

    @Test
    public void slidersAndThePanPointReblendThePreview() throws Exception {
        openSet();
        int[] before = preview();
        // Frame 1's level slider, near the top of its track.
        User.tap(view, 760, 100);
        assertTrue(view.levels[1] > 200);
        assertEquals(view.levels[1] - view.underRange, view.gateFull[2]);
        assertFalse(Arrays.equals(before, before = preview()));

        // The release slider (upper half) and the overlay slider (lower half), 4 px a step.
        User.tap(view, 428, 600);
        assertEquals(100, view.overlayRange);
        assertFalse(Arrays.equals(before, before = preview()));
        User.tap(view, 228, 700);
        assertEquals(50, view.underRange);
        assertFalse(Arrays.equals(before, preview()));

        User.tap(view, 253, 253);
        assertEquals(100, view.panX);
        assertEquals(100, view.panY);

        User.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(view.SEL, view.regim);
    }

    @Test
    public void aStillBracketKeepsItsFramesInPlaceAtEveryPanPoint() throws Exception {
        openSet();
        int[] still = new int[24];
        assertArrayEquals(still, view.alignOffsets);
        // Pan points on the sky, the ground and the house: 2.25 screen px a preview px from 28, 28.
        for (int[] pan : new int[][] {{32, 24}, {256, 204}, {96, 144}}) {
            User.tap(view, 29 + pan[0] * 2.25f, 29 + pan[1] * 2.25f);
            assertArrayEquals(pan, new int[] {view.panX, view.panY});
            assertArrayEquals(still, view.alignOffsets);
        }
    }

    @Test
    public void nextProcessesTheSetAtFullSize() throws Exception {
        openSet();
        // The frame after the press shows the box; the next one blends.
        User.touch(view, MotionEvent.ACTION_DOWN, 1208, 648);
        Bitmap screen = Launch.frame(view);
        int yellow = 0;
        for (int x = 395; x < 900; x++) {
            yellow += screen.getPixel(x, 350) == Color.YELLOW ? 1 : 0;
        }
        assertTrue(yellow > 20);
        User.touch(view, MotionEvent.ACTION_UP, 1208, 648);
        Launch.frame(view);
        assertEquals(view.COL, view.regim);
        assertEquals(2560, view.hdrBitmap.getWidth());
        assertNotNull(view.scaledBitmap);
        // Full size follows the preview's rule: the sky from the darker frames.
        Bitmap first = BitmapFactory.decodeFile(frame(1, 1).getPath());
        assertTrue(lum(view.hdrBitmap.getPixel(320, 320)) < lum(first.getPixel(320, 320)) - 30);
    }

    @Test
    public void hueSlidersResaturateThePreview() throws Exception {
        processSet();
        assertTrue(view.scaledBitmap.sameAs(view.satBaseBitmap));
        // Slider 1 (hue 180) dragged down to nothing.
        User.drag(view, 780, 482, 5, 5);
        assertEquals(1, view.satIndex);
        assertEquals(0, view.saturations[1]);
        assertFalse(view.scaledBitmap.sameAs(view.satBaseBitmap));

        User.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(view.SEL, view.regim);
    }

    @Test
    public void startSavesThePhotoWithTheLogoAndReturnsToSel() throws Exception {
        processSet();
        // Hue 180 at 0: the sky, at about 210 degrees, loses saturation in the saved photo.
        User.drag(view, 780, 482, 5, 5);
        int sky = view.hdrBitmap.getPixel(640, 320);
        User.tap(view, 1208, 648);
        User.frames(view, 2);
        assertTrue(photo(1).exists());
        int saved = BitmapFactory.decodeFile(photo(1).getPath()).getPixel(640, 320);
        assertTrue(saturation(saved) < saturation(sky) * 0.8f);
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(photo(1).getAbsolutePath(), scan.getData().getPath());
        assertEquals(view.SEL, view.regim);
        assertEquals(1, view.thumbSaved[0]);
        // The logo, orange, stamped at 90..99% across and 93..96% down.
        int logo = BitmapFactory.decodeFile(photo(1).getPath()).getPixel(2310, 1800);
        assertTrue(Color.red(logo) > 200 && Color.blue(logo) < 80);
    }

    @Test
    public void backOnCamClosesTheApp() {
        activity = Launch.start();
        User.frames(activity.cw, 2);
        User.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
