package stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the phone's camera device under Robolectric, registered for every run in
 * robolectric.properties. It films a scene that it computes: a sky with a sun, a house with a dark
 * window, and checked ground, almost ten stops from the window to the sun. Pictures and preview frames
 * follow the current exposure compensation (highlights clip, shadows go black) and arrive later
 * on the main looper, as do focus reports.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** The scene's levels per stop of light. */
    private static final float LEVELS_PER_STOP = 24;

    @RealObject
    private Camera camera;

    /** Channel offsets, in levels, of the sun, house, window, sky and ground. */
    private static final int[][] TINTS = {{0, 0, -8}, {0, -18, -24}, {-24, -24, -18}, {-18, -8, 0}, {-18, 0, -24}};

    private static void later(Runnable report, long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(report, millis);
    }

    /** The capabilities of a phone's camera; the rest as Robolectric has them. */
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.get("whitebalance-values") == null) {
            params.set("picture-size-values", "320x240,640x480,800x600,1280x960,2560x1920");
            params.set("focus-mode-values", "auto,macro");
            params.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
            params.set("whitebalance", "auto");
        }
        return params;
    }

    /** A camera stops its preview to take a picture, and hands over the JPEG later. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPictureSize();
        int ev = params.getExposureCompensation();
        stopPreview();
        later(() -> {
            if (!isReleased() && jpeg != null) {
                jpeg.onPictureTaken(jpeg(size.width, size.height, ev), camera);
            }
        }, 200);
    }

    /** Each queued buffer comes back with the next preview frame: NV21 at the preview size. */
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        later(() -> {
            if (isPreviewing() && !isReleased()) {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPreviewSize();
                int[] tone = tone(params.getExposureCompensation());
                int n = Math.min(size.width * size.height, buffer.length);
                for (int i = 0; i < n; i++) {
                    buffer[i] = (byte) tone[level(i % size.width, i / size.width, size.width, size.height)];
                }
                Arrays.fill(buffer, n, buffer.length, (byte) 128);
                invokePreviewCallback(buffer);
            }
        }, 30);
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        later(() -> {
            if (hasRequestedAutoFocus() && !isReleased()) invokeAutoFocusCallback(true, camera);
        }, 300);
    }

    /** The scene's level at x, y: the log of its radiance, 0..255. */
    private static int level(int x, int y, int w, int h) {
        float u = (float) x / w, v = (float) y / h, du = u - 0.75f, dv = (v - 0.25f) * h / w;
        if (du * du + dv * dv < 0.004f) return 250;
        if (u > 0.2f && u < 0.45f && v > 0.35f && v < 0.8f) {
            return u > 0.27f && u < 0.33f && v > 0.45f && v < 0.55f ? 20 : 130;
        }
        if (v < 0.55f) return 160 + (int) (40 * v);
        return 70 - (int) (40 * (v - 0.55f)) + ((int) (u * 24) + (int) (v * 24)) % 2 * 12;
    }

    private static int[] tint(int level) {
        return TINTS[level == 250 ? 0 : level == 130 ? 1 : level == 20 ? 2 : level >= 160 ? 3 : 4];
    }

    /** 0..255 for each level at compensation ev, in half stops. */
    private static int[] tone(int ev) {
        int[] tone = new int[256];
        for (int l = 0; l < 256; l++) {
            double x = Math.pow(2, (l - 200) / LEVELS_PER_STOP + ev / 2.0);
            tone[l] = x < 1 / 256.0 ? 0 : (int) Math.round(255 * Math.pow(Math.min(1, x), 1 / 2.2));
        }
        return tone;
    }

    private static byte[] compress(int w, int h, int ev) {
        int[] tone = tone(ev);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = level(x, y, w, h);
                int[] t = tint(l);
                int argb = 0xff000000;
                for (int c = 0; c < 3; c++) {
                    argb |= tone[Math.max(0, Math.min(255, l + t[c]))] << (16 - 8 * c);
                }
                px[y * w + x] = argb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A camera JPEG: the picture with a 160x120 thumbnail in its EXIF segment. */
    private static byte[] jpeg(int w, int h, int ev) {
        byte[] picture = compress(w, h, ev), thumb = compress(160, 120, ev);
        ByteBuffer tiff = ByteBuffer.allocate(68 + thumb.length);
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        // IFD0 (orientation 1), then IFD1 at 26: a JPEG thumbnail at 68.
        tiff.putShort((short) 1).putShort((short) 0x112).putShort((short) 3).putInt(1).putInt(0x10000).putInt(26);
        tiff.putShort((short) 3);
        tiff.putShort((short) 0x103).putShort((short) 3).putInt(1).putInt(0x60000);
        tiff.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(68);
        tiff.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length);
        tiff.putInt(0).put(thumb);
        ByteBuffer out = ByteBuffer.allocate(picture.length + 10 + tiff.capacity());
        out.put(picture, 0, 2).put((byte) 0xff).put((byte) 0xe1).putShort((short) (8 + tiff.capacity()));
        out.put("Exif\0\0".getBytes()).put(tiff.array()).put(picture, 2, picture.length - 2);
        return out.array();
    }
}
