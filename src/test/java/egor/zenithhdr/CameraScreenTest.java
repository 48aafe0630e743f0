/*
 * Drives the camera screen in Robolectric as a user would. Each test starts the activity through
 * Launch and draws frames and taps through User, then checks the camera's parameters, the view's
 * fields and the files written to external storage. The static helpers are shared with HdrUnitTest
 * and SetsTest. shoot runs frames until the view is initialized and exposureIndex is back to zero,
 * so it needs a bracket already started by a shutter tap or key.
 */
package egor.zenithhdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

/** The CAM screen and the settings, driven as a user does. The view is 1280x720, so a unit is 144 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CameraScreenTest {

    /**
     * Builds the path of frame k of bracket set under "HDR 9x" on external storage. For example,
     * set 1 and k 3 give "HDR 9x/F1 3.jpg"; HdrUnitTest writes its frames to the same paths so the
     * view reads them.
     */
    static File frame(int set, int k) {
        return new File(Environment.getExternalStorageDirectory(), "HDR 9x/F" + set + " " + k + ".jpg");
    }

    /**
     * Reads from whichever Camera the view holds at the time of the call, so after a switch or a
     * settings reopen the test sees the newly opened camera.
     */
    static Camera.Parameters camera(CameraView view) {
        return view.mCamera.getParameters();
    }

    /** Runs frames until the bracket under way is written, at most 400. */
    static void shoot(CameraView view) {
        // The 400-frame cap ends the loop even if a bracket never finishes, so the test does not
        // hang there.
        for (int i = 0; i < 400 && (view.exposureIndex > 0 || !view.initialized); i++) {
            Launch.frame(view);
        }
    }

    /**
     * Returns the mean channel value, 0..255, of a saved JPEG, judged from a grid of every eighth
     * pixel in each direction.
     */
    static int brightness(File jpeg) {
        Bitmap b = BitmapFactory.decodeFile(jpeg.getPath());
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y += 8) {
            for (int x = 0; x < b.getWidth(); x += 8) {
                int p = b.getPixel(x, y);
                sum += Color.red(p) + Color.green(p) + Color.blue(p);
            }
        }
        // The grid holds about width * height / 64 pixels, so multiplying by 64 and dividing by 3
        // * width * height gives the per-channel mean. For example, a 2560x1440 frame sampled at
        // 320 x 180 = 57600 points of grey 100 gives 100 * 3 * 57600 * 64 / (3 * 3686400) = 100.
        return (int) (sum * 64 / (3L * b.getWidth() * b.getHeight()));
    }

    @Test
    public void startOpensTheCameraAndDrawsTheCamScreen() {
        CameraView view = Launch.start().cw;
        User.frames(view, 2);

        // Every bitmap the CAM screen draws is expected to be loaded within the first two frames.
        for (Bitmap image : new Bitmap[] {view.gear, view.swich, view.buttonBitmap, view.buttonAltBitmap, view.film,
                view.tex, view.metall, view.perf, view.left, view.right, view.panel, view.slider, view.zenith}) {
            assertNotNull(image);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Size preview = camera(view).getPreviewSize();
        assertEquals(1280, preview.width);
        assertEquals(720, preview.height);
        assertEquals(2560, camera(view).getPictureSize().width);
        assertEquals(0, camera(view).getExposureCompensation());
        assertEquals(3, view.exposureCount);
        // exp holds the bracket's EV positions from index 1; the default three frames sit at -6, 0
        // and 6.
        assertArrayEquals(new int[] {-6, 0, 6}, new int[] {view.exp[1], view.exp[2], view.exp[3]});
        assertEquals(1, view.setNumber);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "HDR 9x").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Zenith HDR").isDirectory());
        assertEquals(view.CAM, view.regim);
        // The shutter button is drawn at its corner.
        assertNotEquals(Color.BLACK, Launch.frame(view).getPixel(1208, 470));
    }

    @Test
    public void meteringFollowsThePreviewBrightness() {
        CameraView view = Launch.start().cw;
        User.frames(view, 10);
        // ksum is the metered preview brightness; brightnessVelocity is 0 while ksum stays steady.
        int dark = view.ksum;
        assertTrue(dark > 0);
        assertEquals(0, view.brightnessVelocity);

        Camera.Parameters params = camera(view);
        // Raising compensation brightens the preview: within three frames ksum climbs by more than
        // 20 and the velocity shows the change, and six frames later it has settled back to 0.
        params.setExposureCompensation(6);
        view.mCamera.setParameters(params);
        User.frames(view, 3);
        assertTrue(view.ksum > dark + 20);
        assertTrue(view.brightnessVelocity > 20);
        User.frames(view, 6);
        assertEquals(0, view.brightnessVelocity);
        // The indicator stands ksum above the gear.
        int indicator = Launch.frame(view).getPixel(50, 720 - 288 - view.ksum + 2);
        assertTrue(Color.red(indicator) > 200 && Color.blue(indicator) < 100);
    }

    @Test
    public void aTapFocusesThereAndFocusReturnsToAuto() {
        CameraView view = Launch.start().cw;
        User.frames(view, 15);
        assertEquals("auto", camera(view).getFocusMode());

        // 960, 180 lies in the upper right quadrant; the tap switches focus to macro with a single
        // area around that point.
        User.tap(view, 960, 180);
        assertEquals("macro", camera(view).getFocusMode());
        assertEquals(960, view.focusX);
        assertEquals(1, camera(view).getFocusAreas().size());
        // 960 of 1280 and 180 of 720 are 500 and -500 of the camera's -1000..1000, less half the box.
        assertEquals(350, camera(view).getFocusAreas().get(0).rect.left);
        assertEquals(-650, camera(view).getFocusAreas().get(0).rect.top);

        // The macro focus lasts only a short time: within ten frames the view puts the mode back
        // to auto.
        User.frames(view, 10);
        assertEquals("auto", camera(view).getFocusMode());
    }

    @Test
    public void minusAndPlusSizeTheBracketWithinTwoToNine() {
        CameraView view = Launch.start().cw;
        User.frames(view, 2);
        // 72, 648 is the centre of the bottom-left unit (72 = 144 / 2, 648 = 4 * 144 + 72), the
        // minus button. The first tap takes the default three frames to two, and the second leaves
        // two because the count does not go below it.
        User.tap(view, 72, 648);
        User.tap(view, 72, 648);
        assertEquals(2, view.exposureCount);
        // With two frames, the positions are the two ends of the range.
        assertArrayEquals(new int[] {-6, 6}, new int[] {view.exp[1], view.exp[2]});

        // Eight plus taps from two would reach ten, but the count stops at nine.
        for (int i = 0; i < 8; i++) {
            User.tap(view, 1208, 648);
        }
        assertEquals(9, view.exposureCount);
        // 13 EV positions over 8 steps of 1.
        assertArrayEquals(new int[] {-6, -5, -4, -3, -2, -1, 0, 1, 2},
                new int[] {view.exp[1], view.exp[2], view.exp[3], view.exp[4], view.exp[5], view.exp[6], view.exp[7],
                        view.exp[8], view.exp[9]});
    }

    @Test
    public void aTouchOnTheStripMovesTheMarkerAndSetsTheCompensation() {
        CameraView view = Launch.start().cw;
        User.frames(view, 2);
        // One EV position is (1280 - 288) / 12 px; marker 2 stands at EV 0, position 6.
        float step = (1280 - 288) / 12f;
        // The first tap lands on marker 2 at x = 144 + 82.67 * 6 = 640. The second, at position 3
        // (x = 392), moves that marker to EV -3, since EV is the position less 6.
        User.tap(view, 144 + step * 6, 650);
        User.tap(view, 144 + step * 3, 650);
        assertEquals(-3, view.exp[2]);
        assertEquals(-3, camera(view).getExposureCompensation());
        // The markers on either side keep their values.
        assertArrayEquals(new int[] {-6, -3, 6}, new int[] {view.exp[1], view.exp[2], view.exp[3]});
    }

    @Test
    public void shutterAndVolumeKeyShootBracketsUnderFreshSetNumbers() throws Exception {
        LiveCameraActivity activity = Launch.start();
        CameraView view = activity.cw;
        User.frames(view, 2);
        // 1208, 504 is the centre of the right-hand unit (1280 - 72) in the fourth row (3 * 144 +
        // 72), the shutter.
        User.tap(view, 1208, 504);
        shoot(view);

        // The first bracket is set 1 and writes frames 1 to 3, one per exposure and no more.
        assertEquals(1, view.setNumber);
        assertTrue(frame(1, 3).exists());
        assertFalse(frame(1, 4).exists());
        // Frame 1 comes out brightest and frame 3 darkest.
        assertTrue(brightness(frame(1, 1)) > brightness(frame(1, 2)));
        assertTrue(brightness(frame(1, 2)) > brightness(frame(1, 3)));
        // Once the bracket is written, compensation is back at 0 and auto-exposure lock is
        // released.
        assertEquals(0, camera(view).getExposureCompensation());
        assertFalse(camera(view).getAutoExposureLock());
        assertTrue(camera(view).getPictureSize().width == 2560);
        byte[] firstSet = Files.readAllBytes(frame(1, 1).toPath());

        // The volume-down key starts a bracket just as the shutter does.
        User.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        shoot(view);
        assertEquals(2, view.setNumber);
        assertTrue(frame(2, 3).exists());
        // Set 1's first frame is unchanged byte for byte, so the second bracket went to set 2
        // without overwriting it.
        assertArrayEquals(firstSet, Files.readAllBytes(frame(1, 1).toPath()));
    }

    @Test
    public void switchOpensTheOtherCameraAndMetersAfterTheCountdown() {
        CameraView view = Launch.start().cw;
        User.frames(view, 2);
        // The top-right unit (1208, 72) switches to camera 1.
        User.tap(view, 1208, 72);
        assertEquals(1, view.cid);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // zamer is false right after the switch; after the countdown it turns true, focusX is back
        // at the centre (640 of 1280), and historyIndex advances as metering runs.
        assertFalse(view.zamer);

        User.frames(view, 50);
        assertTrue(view.zamer);
        assertEquals(640, view.focusX);
        int before = view.historyIndex;
        User.frames(view, 3);
        assertTrue(view.historyIndex > before);
    }

    @Test
    public void settingsStepSizeAndFocusApplyWhiteBalanceAndReopenTheCamera() {
        LiveCameraActivity activity = Launch.start();
        CameraView view = activity.cw;
        User.frames(view, 2);
        // The bottom-left unit one row up (72, 504) opens OPT.
        User.tap(view, 72, 504);
        assertEquals(view.OPT, view.regim);

        User.tap(view, 676, 180);
        User.tap(view, 1172, 324);
        User.tap(view, 1172, 468);
        // These three taps change settings without leaving OPT, and the white balance reaches the
        // open camera at once.
        assertEquals(view.OPT, view.regim);
        assertEquals("incandescent", camera(view).getWhiteBalance());
        Camera before = view.mCamera;

        // Leaving OPT here opens a new Camera object that carries the 1280 picture width and macro
        // focus chosen on OPT and keeps the white balance.
        User.tap(view, 1180, 620);
        assertEquals(view.CAM, view.regim);
        assertNotEquals(before, view.mCamera);
        assertEquals(1280, camera(view).getPictureSize().width);
        assertEquals("macro", camera(view).getFocusMode());
        assertEquals("incandescent", camera(view).getWhiteBalance());

        User.tap(view, 72, 504);
        assertEquals(view.OPT, view.regim);
        // Back on OPT returns to CAM without closing the app.
        User.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(view.CAM, view.regim);

        // A camera with no "auto" focus mode: the settings show its first mode.
        Camera.Parameters params = camera(view);
        params.set("focus-mode-values", "macro");
        view.mCamera.setParameters(params);
        // Calling surfaceChanged again lets the view pick up the narrowed focus-mode list before
        // the settings open.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1280, 720);
        User.frames(view, 2);
        User.tap(view, 72, 504);
        assertEquals("macro", view.focusmodes.get(view.focusModeIndex));
    }
}
