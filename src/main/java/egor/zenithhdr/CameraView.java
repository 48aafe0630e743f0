/*
 * Runs a bracketed-exposure HDR camera inside one SurfaceView. It previews the camera, shoots a
 * series of JPEGs at different exposure compensations into HDR 9x/F<set> <frame>.jpg on external
 * storage, and lets the user browse those sets. A chosen set is blended through the native
 * hdr-unit library, and the saturation-adjusted result is saved as DCIM/Zenith
 * HDR/PHOTO-<set>.jpg. onDraw is the hub: for each regim value (CAM, OPT, SEL, PRO, COL) it draws
 * a screen, registers touch zones with treset and ttest, and acts on the key[] states that
 * onTouchEvent and push set for those zones. The branches call invalidate, so work such as
 * bracketing or the processing overlay moves forward one pass at a time, with onPreviewFrame
 * feeding the brightness values the CAM branch waits on. surfaceCreated and surfaceChanged must
 * run before onDraw's first pass, which uses mCamera.
 */
package egor.zenithhdr;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Most package-private fields are shared by onDraw, the picture and focus callbacks, the worker
 * runnables and the native calls that receive them as arguments. The only lock in the class is the
 * one the synchronized mix2 takes on this view.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Hands its bitmap and curve to the four-argument sateq with the range 2 * length to 3 *
     * length, so a runnable built with length 100 passes 200 and 300.
     */
    class SaturationRunnable implements Runnable {
        long length;
        Bitmap bitmap;
        int[] satValues;

        SaturationRunnable(Bitmap bm, int[] sat, long len) {
            bitmap = bm;
            satValues = sat;
            length = len;
        }

        @Override
        public void run() {
            sateq(bitmap, satValues, length * 2, length * 3);
        }
    }

    // Tracks touches inside region n: 1 = pressed, 2 = dragged, 5 = short tap.
    public void push(MotionEvent event, int x1, int y1, int x2, int y2, int n) {
        // Pointer index 0 is tested against the zone with strict bounds, so a touch exactly on an
        // edge misses it. The non-short-circuit & runs all four tests but gives the same result as
        // &&.
        if (event.getPointerCount() > 0) {
            if ((((int) event.getX() > x1) &
                    ((int) event.getX() < x2) &
                    ((int) event.getY() > y1) &
                    ((int) event.getY() < y2)) == true) {

                // The first finger starts a press and stamps the time used by the 150 ms tap test
                // below.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    key[n] = 1;
                    keyTime[n] = System.currentTimeMillis();
                    keyStartX[n] = (int) event.getX();
                    keyStartY[n] = (int) event.getY();
                }

                // A move counts as a drag only when x and y both changed and each changed by less
                // than 20 pixels since the last event. Going from (100,100) to (105,103) gives key
                // 2 with delta (5,3). A purely horizontal move, or a jump of 20 or more, leaves
                // the key as it was.
                if (((int) event.getX() - keyStartX[n] != 0)
                        & ((int) event.getY() - keyStartY[n] != 0)
                        & (Math.abs(event.getX() - keyStartX[n]) < 20)
                        & (Math.abs(event.getY() - keyStartY[n]) < 20) == true)
                {
                    key[n] = 2;
                    keyDeltaX[n] = (int) event.getX() - keyStartX[n];
                    keyDeltaY[n] = (int) event.getY() - keyStartY[n];
                }

                // The start point is overwritten on every event. Deltas and the 20-pixel limit are
                // therefore per event, and readers of keyStartX and keyStartY get the finger's
                // latest position inside the zone.
                keyStartX[n] = (int) event.getX();
                keyStartY[n] = (int) event.getY();
            }
        }

        // Second finger, pointer index 1.
        if (event.getPointerCount() > 1) {
            if ((((int) event.getX(1) > x1) &
                    ((int) event.getX(1) < x2) &
                    ((int) event.getY(1) > y1) &
                    ((int) event.getY(1) < y2)) == true) {

                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    key[n] = 1;
                    // keyPointer stores the pointer id plus one, so a second finger with id 1 is
                    // recorded as 2.
                    keyPointer[n] = event.getPointerId(1) + 1;
                    keyStartX[n] = (int) event.getX(1);
                    keyStartY[n] = (int) event.getY(1);
                }

                if (((int) event.getX(1) - keyStartX[n] != 0) &
                        ((int) event.getY(1) - keyStartY[n] != 0) &
                        (Math.abs(event.getX(1) - keyStartX[n]) < 20) &
                        (Math.abs(event.getY(1) - keyStartY[n]) < 20) == true) {
                    key[n] = 2;
                    keyPointer[n] = event.getPointerId(1) + 1;
                    keyDeltaX[n] = (int) event.getX(1) - keyStartX[n];
                    keyDeltaY[n] = (int) event.getY(1) - keyStartY[n];
                }

                keyStartX[n] = (int) event.getX(1);
                keyStartY[n] = (int) event.getY(1);
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The slot cleared here is the one named by keyPointer[n], not n itself; with a second
            // finger of id 1 that is key[2].
            key[keyPointer[n]] = 0;
        }

        // A release within 150 ms of the press turns the key into 5. A longer hold clears slots 0
        // to 30, so only a quick tap leaves a value behind after the finger is gone. Handlers
        // testing key[n] == 1 react only if a frame ran between press and release; handlers
        // testing > 0 also accept 2 and 5.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {

            if (System.currentTimeMillis() - keyTime[n] < 150) {
                key[n] = 5;
            } else {
                key[keyPointer[n]] = 0;
                for (int i = 0; i < 31; i++) {
                    key[i] = 0;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zones run from 1 to touchCount and every zone sees every event, so overlapping zones can
        // both react to one touch. The list tested is the one built by the most recent onDraw
        // pass.
        for (int i = 1; i <= touchCount; i++) {
            push(event, touchX1[i], touchY1[i], touchX2[i], touchY2[i], touchId[i]);
        }
        // Returning true claims the gesture, so the view keeps receiving the move and up events
        // that push depends on.
        return true;
    }


    /**
     * Bitmap handed to mixim9 and mix2 and drawn by PRO mode. newhdr loads a reduced-size one and
     * savehdr a full-size one.
     */
    Bitmap hdrBitmap;


    /**
     * Per-frame gate values, indexed 2 to kolim and always passed together to mixim9 and mix2.
     * newhdr fills them from even spacing and the PRO sliders rebuild them from levels. They share
     * the sliders' 0 to 255 scale, but once the ranges are added they can run past it, for example
     * 305 for frame 2 of three.
     */
    int[] gateStart = new int[12];
    int[] gateFull = new int[12];
    int[] gateFullEnd = new int[12];
    int[] gateEnd = new int[12];

    /**
     * Side of the focus rectangle in the camera's -1000..1000 coordinate space, so 300 is 15
     * percent of each axis.
     */
    private static final int FOCUS_AREA_SIZE= 300;

    int bitmapWidth;
    int bitmapHeight;
    int cropX;
    int cropY;
    int frameHeight;
    int frameWidth;
    /**
     * Passed to mixim9 as maskm; refh and savehdr set it to 1 before each use.
     */
    int maskMode = 1;
    int unitSize;

    int ac;
    Camera cam;
    Canvas canv;
    int cl1;
    int cl2;
    int iu;
    public Camera.PictureCallback jpeg;
    int k1;
    int k2;
    int k3;
    int k4;
    Path poly;
    int seh;
    int sew;
    int sx;
    int sx1;
    int sx2;
    int sx3;
    int sy;
    int sy1;
    int sy2;
    int sy3;
    long tim;
    Thread[] tt;
    int xu;
    int yu;
    int gts = 1;
    int expos = 0;
    Random rnd = new Random();
    String size = "";
    int gg = 0;
    int s = 0;
    int f = 0;

    /**
     * Native entry points of hdr-unit. Frames are addressed by slot number: setbitmap(n, ...)
     * registers slot n and free(n) releases it. Callers free slots before loading a new set and
     * keep slot numbers in step with the kolim and frame arguments they pass.
     */
    public static native void setbitmap(int n, Bitmap bitmap);
    public static native void mixim(Bitmap bitmap, int[] start, int[] full, int[] fullEnd, int[] end, int[] aofs, int num, int mode, int smx, int smy, int maskm, int left, int top, int width, int height);
    public static native void mixim4(Bitmap bitmap, int num, int[] start, int[] full, int[] fullEnd, int[] end, int[] aofs, int start_y, int end_y, int smx, int smy, int maskm);
    public synchronized native void mix2(Bitmap bitmap, int size, int num, int[] aofs, int smx, int smy, int sourceWidth, int sourceHeight, int kolim, int[] gs, int[] gf, int[] fe, int[] ge);
    public static native void mixim9(Bitmap bitmap, int[] start, int[] full, int[] fullEnd, int[] end, int[] aofs, int num, int mode, int smx, int smy, int maskm);
    public static native void sateq(Bitmap bitmap, int[] sat);

    public static native void sateq(Bitmap bitmap, int[] sat, long start, long end);
    public static native void free(int n);
    public static native int getMemFree();
    public static native int getMemTotal();
    public native void setJNIBitmap(int n, Bitmap bm);
    public native void sbros();


    int mode = 1;
    /**
     * Alignment offsets stored as x,y pairs at entries v*2 and v*2+1. savehdr multiplies them by
     * the preview-to-full scale and zeroes them once the blend is done.
     */
    int[] alignOffsets = new int[24];
    /**
     * Pan point in hdrBitmap pixels, passed to the blends as smx and smy. PRO taps set it, and
     * newhdr and savehdr put it back to 100,100.
     */
    int panX = 100;
    int panY = 100;
    int dragGap = 2;


    /**
     * Slider value per frame on a 0 to 255 scale. levels[kolim+1] is forced to 255 before the
     * gates are rebuilt, so for nine frames the array needs room up to index 10.
     */
    int[] levels = new int[12];
    int[] levelsAlt = new int[12];
    /**
     * Frame count of the open set. newhdr sets it by counting files, which caps it at 9.
     */
    int kolim = 4;
    boolean[] solo = new boolean[10];

    /**
     * Widths added around each gate, in the same units as levels. underRange widens the full zone
     * on both sides and overlayRange pushes the outer edges further out. The PRO bottom sliders
     * set both as positions from 0 to 100.
     */
    int overlayRange = 20;
    int underRange = 10;

    Float scale = 1.0f;

    static {
        // Loading the library in the static initializer makes the native methods usable as soon as
        // the class is first touched.
        System.loadLibrary("hdr-unit");
    }

    /**
     * Loads set n for editing in several steps: it frees the previous native slots, counts the
     * frames on storage, spaces levels and gates evenly, decodes every frame at one eighth size
     * into slots 0 to kolim, and runs a first blend. With three frames x is 85, so levels become
     * 85, 170 and 255. Frame 2's gate is 0, 65, 190, 305, and frame 3's is 85, 170, 255, 255.
     */
    public void newhdr(int n) {

        int i;

        // Frees slots using the previous set's kolim, before the count below replaces it.
        for (int y=0; y<=kolim; y++)
        {
            free(y);
        }

        // While this is false, refh returns at once and the PRO and SEL branches skip drawing, so
        // nothing touches half-loaded slots.
        initialized = false;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferQualityOverSpeed = true;

        // count the frames of set n that exist on storage
        i = 0;
        String filePath;
        // Stops at the first missing frame, or once i reaches 10. With frames 1 to 3 present, i
        // ends at 4 and kolim is 3; with frames 1 to 10 present, kolim is 9. With no frame 1,
        // kolim is 0 and 255 / kolim below throws ArithmeticException.
        do {
            i++;
            filePath = "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + i + ".jpg";
        } while ((i < 10) & new File(filePath).exists());


        kolim = i - 1;

        showMessage("photos " + String.valueOf(kolim) + "x");

        // Integer spacing: four frames give x = 63, so levels become 63, 126, 189 and 252, and the
        // top level can fall short of 255.
        int x = 255 / kolim;
        overlayRange =  30;
        underRange = 20;

        for (int y=1; y<=kolim; y++) {
            levels[y] = x * y;
        }

        // Frame 2 starts fully open at 0, and its full zone spans from one step minus underRange
        // to two steps plus underRange.
        gateStart[2] = 0;
        gateFull[2] = x - underRange;
        gateFullEnd[2] = x + x + underRange;
        gateEnd[2] = x + x*2 + underRange + overlayRange;


        // Middle frames get a window one step wide on each side of their own level. With kolim 4
        // and x 63, frame 3 gets 13, 106, 209 and 302.
        for (int y=3; y<kolim; y++) {
            gateStart[y] = x * (y-2) - underRange - overlayRange;
            gateFull[y] = x * (y-1) - underRange;
            gateFullEnd[y] = x * y + underRange;
            gateEnd[y] = x * (y+1) + underRange + overlayRange;
        }

        // The last frame's gate has no upper ramp: fullEnd and end are both x * kolim, 252 for
        // four frames.
        gateStart[kolim] =  x * (kolim-2);
        gateFull[kolim] =  x * (kolim-1);
        gateFullEnd[kolim] =  x * kolim;
        gateEnd[kolim] =  x * kolim;



        // inSampleSize 8 decodes each frame at one eighth of its width and height for interactive
        // editing; savehdr decodes again at full size.
        opt.inSampleSize = 8;
        opt.inMutable = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Frame 1 is copied into a mutable bitmap and registered as slot 0.
        hdrBitmap = convertToMutable(BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + "" +1 + ".jpg", opt));
        setbitmap(0, hdrBitmap);

        bitmapWidth = hdrBitmap.getWidth();

        // Maps bitmap pixels to screen pixels for the PRO preview box, which is about viewHeight
        // wide. A 520-pixel-wide preview on a 1080-pixel-high view gives about 2.077, and pan taps
        // divide by this value.
        scale = (float)viewHeight / bitmapWidth;

        bitmapHeight = hdrBitmap.getHeight();
        // Keeps the reduced-size dimensions. savehdr divides the full width by sgw to scale the
        // pan and offsets, and mix2 receives both as the source size.
        sgw = hdrBitmap.getWidth();
        sgh = hdrBitmap.getHeight();

        // Each frame gets its own decode in slot i. The loop reuses hdrBitmap, so afterwards
        // hdrBitmap refers to frame kolim's decode, which refh passes to mixim9 and PRO mode
        // draws, while slot 0 keeps the copy made above.
        for (i=1; i<=kolim; i++) {
            hdrBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + i + ".jpg", opt);
            setbitmap(i, hdrBitmap);
        }


        for (i=1; i<=kolim; i++) {
            solo[i] = true;
        }

        // Loading is complete: refh is allowed again, and the pan resets before the first blend
        // with mode 0.
        initialized = true;

        panX = 100;
        panY = 100;
        refh(0);
    }


    /**
     * Reruns mixim9 on hdrBitmap with the current gates, offsets and pan, passing num as the mode
     * (0 from level and pan taps, 3 from the range sliders). The initialized guard makes calls
     * made while a set is loading do nothing. The flag is also cleared for the length of the
     * native call.
     */
    public void refh(int num) {

        maskMode = 1;
        if (initialized) {
            initialized = false;

            mixim9(hdrBitmap, gateStart, gateFull, gateFullEnd, gateEnd, alignOffsets, kolim, num, panX, panY, maskMode);

            for (int i=1; i<=kolim; i++) {
                solo[i] = true;
            }

            initialized = true;
        }
    }

    /**
     * Touch zones registered by ttest, 1-based with index 0 left unused, so a single pass holds at
     * most 31 zones.
     */
    int[] touchX1 = new int[32];
    int[] touchY1 = new int[32];
    int[] touchX2 = new int[32];
    int[] touchY2 = new int[32];
    int[] touchId = new int[32];

    /**
     * Resets the count, so the next ttest writes zone 1 and zones from earlier in the pass are
     * dropped.
     */
    public void treset() {
        touchCount = 0;
    }

    /**
     * Appends a zone and ties it to key slot N. The slot number is independent of the zone's
     * position in the list, so different screens reuse the same slots.
     */
    public void ttest(int X1, int Y1, int X2, int Y2, int N) {
        touchCount++;
        touchX1[touchCount] = X1;
        touchY1[touchCount] = Y1;
        touchX2[touchCount] = X2;
        touchY2[touchCount] = Y2;
        touchId[touchCount] = N;
    }



    /**
     * Produces a mutable copy of imgIn. The pixels are written to a memory-mapped temp.tmp on
     * external storage, the source is recycled, and a new bitmap of the same size and config is
     * filled from the map. On an IOException the stack trace is printed and whatever imgIn refers
     * to at that moment is returned.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporarily to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // The map is rowBytes * height bytes, which includes any row padding and so matches
            // what copyPixelsToBuffer writes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again.
            imgIn = Bitmap.createBitmap(width, height, type);
            ((Buffer) map).position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On success this is the bitmap from createBitmap(width, height, type), which is mutable.
        return imgIn;
    }


    int canvasHeight;

    /**
     * Number of compensation steps from min to max inclusive, set by setpar. It sizes the tick
     * scale drawn in CAM mode and caps exposureCount.
     */
    int exposureSteps;
    int uiState;
    int canvasWidth;
    Camera.Parameters lastParameters;

    Camera.Parameters params;

    List<String> focusmodes;
    List<Camera.Size> psizes;
    List<String> wbmodes;



    int viewHeight;
    int viewWidth;


    Paint kpaint;

    Bitmap satBaseBitmap;

    Bitmap gear;
    Bitmap swich;
    Bitmap zenith;
    Bitmap panel;
    Bitmap slider;
    Bitmap perf;
    Bitmap tex;
    Bitmap metall;
    Bitmap buttonBitmap;
    Bitmap buttonAltBitmap;
    Bitmap left;
    Bitmap right;
    Bitmap film;

    AssetManager assets;

    public Camera mCamera;
    SurfaceHolder surfaceHolder;

    byte[] data;

    private Paint mPaint;
    private byte[] mVideoSource;
    private Bitmap mBackBuffer;
    private Bitmap image;


    /**
     * Decodes an asset from the context's AssetManager. It returns null when the asset cannot be
     * opened, because the IOException is dropped; the stream is closed in finally either way.
     */
    public Bitmap loadbitmap(String name) {
        InputStream istr = null;
        Bitmap bit = null;
        try {
            istr = cont.getAssets().open(name);
            bit = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }
       finally
       {
            if (istr != null)
            {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        return bit;
    }


    public int sgh;
    public int sgw;

    int currentMarker = 0;

    /**
     * Compensation value per bracket shot, indexed 1 to exposureCount. Index 0 is unused by
     * refreshexp.
     */
    int[] exp = new int[10];

    /**
     * Highest compensation index. Adding it to an exp value gives a 0-based tick position, so with
     * a range of -12..12, exp -12 maps to tick 0.
     */
    int maxe = 0;

    boolean processing;

    /**
     * Runs from surfaceChanged after the preview was stopped. It reads the compensation range and
     * supported modes, picks a picture size and default focus and white-balance indices, applies
     * the view size as preview size, and restarts the preview.
     */
    public void setpar(int w, int h) {
        lastParameters = mCamera.getParameters();
        maxe = lastParameters.getMaxExposureCompensation();
        // A range from -12 to 12 gives 24 + 1 = 25 steps.
        exposureSteps = lastParameters.getMaxExposureCompensation() - lastParameters.getMinExposureCompensation();
        exposureSteps++;

        focusmodes = lastParameters.getSupportedFocusModes();
        psizes = lastParameters.getSupportedPictureSizes();
        wbmodes = lastParameters.getSupportedWhiteBalance();

        // Camera.Size equality compares width and height, so these checks find sizes the camera
        // lists. When neither size is listed, pictureSizeIndex keeps its current value, which
        // starts at 0.
        if (psizes.contains(mCamera.new Size(2880, 1728))) {
            pictureSizeIndex = psizes.indexOf(mCamera.new Size(2880, 1728));
        } else {
            if (psizes.contains(mCamera.new Size(2560, 1920))) {
                pictureSizeIndex = psizes.indexOf(mCamera.new Size(2560, 1920));
            }
        }

        if (pictureSizeIndex == -1)     pictureSizeIndex = 2;

        // Falls back to 0 when the camera has no "auto" mode. setoptions and the settings screen
        // index focusmodes with this value.
        focusModeIndex = Math.max(focusmodes.indexOf("auto"), 0);
        // getSupportedWhiteBalance can return null, in which case the index falls back to 0.
        whiteBalanceIndex = wbmodes != null ? Math.max(wbmodes.indexOf("auto"), 0) : 0;

        lastParameters.setPreviewSize(w, h);
        lastParameters.setPictureSize(psizes.get(pictureSizeIndex).width, psizes.get(pictureSizeIndex).height);

        mCamera.setParameters(lastParameters);
        showMessage(String.valueOf(exposureSteps));

        // surfaceChanged stopped the preview before calling here, so it has to be restarted.
        mCamera.startPreview();
    }

    String prid = "YOUR_INMOBI_ACCOUNT_ID";
    private long placementid = 1491466358874l;

    public void load() {
            mInterstitialAd.load();
    }

    public void show() {
        if (rloaded)    mInterstitialAd.show();
    }

    /**
     * Initializes the InMobi SDK with the context and account id, builds the interstitial with
     * InterstitialAdListener and starts loading it. The COL slider drag calls this on each change.
     */
    public void initrec() {
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        InMobiSdk.init(cont, prid);

        mInterstitialAd=new InMobiInterstitial(cont, placementid, new InterstitialAdListener());

        load();
    }



    private InMobiInterstitial mInterstitialAd;

    Context cont;

    /**
     * Loads the UI bitmaps from assets, then opens camera cid and binds its preview to the holder.
     * With setPreviewCallbackWithBuffer, onPreviewFrame runs only for buffers handed back through
     * addCallbackBuffer, which the CAM branch does each pass.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        gear = loadbitmap("gear.png");
        swich = loadbitmap("swich.png");
        buttonBitmap = loadbitmap("button.png");
        buttonAltBitmap = loadbitmap("button1.png");
        film = loadbitmap("film.png");
        tex = loadbitmap("tex.jpg");
        metall = loadbitmap("metall.png");
        perf = loadbitmap("perf.png");

        left = loadbitmap("left.png");
        right = loadbitmap("right.png");

        panel = loadbitmap("8b.png");
        slider = loadbitmap("slider.png");

        zenith = loadbitmap("Zenith.png");

        try {

            mCamera = Camera.open(cid);
            mCamera.setDisplayOrientation(0);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallbackWithBuffer(this);

        } catch (IOException exception) {
            // A failed preview binding releases the camera and turns the IOException into an
            // IllegalStateException.
            mCamera.release();
            mCamera = null;
            throw new IllegalStateException();
        }


        surfaceHolder = holder;
    }



    /**
     * Rebinds the preview to holder and restarts it. It does nothing when the holder has no
     * surface yet, and exceptions from the camera are caught and dropped.
     */
    public void refreshCamera(SurfaceHolder holder) {
        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e){
        }
    }

    /**
     * Uses the view size as both the preview frame size and the frame size onPreviewFrame indexes
     * with. It sizes the preview buffer, then lets setpar apply the parameters and restart the
     * preview.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        params = mCamera.getParameters();

        viewWidth = width;
        viewHeight = height;

        frameWidth = viewWidth;
        frameHeight = viewHeight;

        mCamera.stopPreview();


        PixelFormat pixelinfo = new PixelFormat();
        mPaint = new Paint();
        kpaint = new Paint();

        PixelFormat.getPixelFormatInfo(mCamera.getParameters().getPreviewFormat(),pixelinfo);
        // The buffer holds one preview frame. For a 12-bit format such as NV21 at 1920x1080, that
        // is 1920 * 1080 * 12 / 8 = 3,110,400 bytes.
        mVideoSource = new byte[viewWidth * viewHeight * pixelinfo.bitsPerPixel / 8];

        setpar(viewWidth, viewHeight);
    }




    /**
     * Stops and releases the camera and drops the buffers. The null check keeps a second call
     * harmless.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (mCamera != null) {
            mCamera.stopPreview();

            mCamera.release();
            mCamera = null;

            mVideoSource = null;
            mBackBuffer = null;
        }
    }


    /**
     * ksum is the latest averaged brightness and kols the number of samples behind it; the CAM
     * branch draws ksum as a bar.
     */
    int ksum = 0;
    int kols = 0;


    // Averages the preview luma over a 10x10 grid and tracks how fast it changes.
    public void onPreviewFrame(byte[] data, Camera camera) {

        int p;

        // Sampling runs only while zamer is true. Camera switches and option changes clear it, and
        // the CAM countdown turns it back on.
        if (zamer) {
            if (mCamera != null) {

                ksum = 0;
                kols = 0;


                for (int i = 0; i < 10; i++) {
                    for (int i1 = 0; i1 < 10; i1++) {

                        // Reads the Y plane, whose rows are frameWidth bytes. At 1920x1080, sample
                        // i = 1, i1 = 1 sits at 108 * 1920 + 192 = 207,552, and the 10x10 grid
                        // stays inside the first 1920 * 1080 bytes.
                        p = data[(int) (i1 * (frameHeight / 10.0f) * frameWidth) + (int) (i * (frameWidth / 10.0f))];

                        p = 0xff & p;

                        // Samples of 50 or less add nothing but still count, so dark areas pull
                        // the average down. Sixty samples at 200 and forty at 30 give 12000 / 100
                        // = 120.
                        if (p > 50) {
                            ksum += p;
                        }

                        kols++;
                    }
                }

                ksum = ksum / kols;

                // The value is stored before the wrap test, so index 101 is written once and the
                // next frame writes slot 1.
                brightnessHistory[historyIndex] = ksum;

                if (historyIndex > 100) historyIndex = 0;

                brightnessVelocity = 0;

                // The four differences telescope. Past index 3 the sum is
                // brightnessHistory[historyIndex - 4] - brightnessHistory[historyIndex], the
                // change over the last four frames, so a rise from 100 to 130 gives 30. At indices
                // 0 to 3, slots 96 to 100 are used instead.
                for (int i = 0; i <= 3; i++) {

                    int x;

                    if (historyIndex > 3)
                        x = (historyIndex - i);
                    else
                        x = (100 - i);

                    brightnessVelocity += ((brightnessHistory[x-1]-brightnessHistory[x]));
                }


                brightnessVelocity = Math.abs(brightnessVelocity);

                historyIndex++;
            }

        }

    }

    String toastMessage = "";

    /**
     * Shows a toast from a new thread that prepares its own Looper. The text is read from
     * toastMessage when that thread runs, and Looper.loop keeps the thread alive to serve its
     * toast.
     */
    public void showMessage(String message) {
        toastMessage = message;

        try {
            new ToastThread().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ToastThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            Toast.makeText(cont, toastMessage, 500).show();
            Looper.loop();
        }
    }

    /**
     * Toggles between camera ids 0 and 1 and opens the new one. startcamera then releases and
     * reopens the same id to apply the preview size and restart the 50-pass countdown.
     */
    public void switchCamera()
    {
        zamer = false;
        mCamera.stopPreview();
        mCamera.release();
        if (cid == 0)
        {
            cid = 1;
        } else {
            cid = 0;
        }

        mCamera = Camera.open(cid);
        mCamera.setPreviewCallbackWithBuffer(this);
        try
        {
            mCamera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }

        startcamera();
    }

    /**
     * Reopens camera cid with the preview size set to the view size. It turns sampling off and
     * sets process to 50, so about 49 CAM passes later the centre is refocused and zamer is
     * switched back on.
     */
    void startcamera()
    {
        initialized = false;
        zamer = false;

        mCamera.stopPreview();

        mCamera.release();

        mCamera = Camera.open(cid);
        mCamera.setPreviewCallbackWithBuffer(this);

        try
        {
            mCamera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }

        params = mCamera.getParameters();

        params.setPreviewSize(frameWidth, frameHeight);

        mCamera.setParameters(params);

        initialized = true;

        mCamera.startPreview();

        process = 50;
    }

    /**
     * Applies the settings screen by reopening camera cid with the chosen picture size, focus mode
     * and white balance. It then returns to CAM and restarts the same 50-pass countdown as
     * startcamera.
     */
    void setoptions()
    {
        initialized = false;
        zamer = false;
        mCamera.stopPreview();

        mCamera.release();

        mCamera = Camera.open(cid);
        mCamera.setPreviewCallbackWithBuffer(this);

        try
        {
            mCamera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }



        params = mCamera.getParameters();


        params.setPreviewSize(frameWidth, frameHeight);
        params.setPictureSize(psizes.get(pictureSizeIndex).width, psizes.get(pictureSizeIndex).height);


        params.setFocusMode(focusmodes.get(focusModeIndex));
        params.setWhiteBalance(wbmodes.get(whiteBalanceIndex));

        mCamera.setParameters(params);
        initialized = true;

        mCamera.startPreview();

        regim = CAM;

        process = 50;

    }


    /**
     * Draws a house-shaped marker open at the top. For (0,0)-(100,100) the lines run across the
     * top, down to (0,50), to the point at (50,100), up to (100,50), and back to (100,0).
     */
    public void drawdom(Canvas canvas, int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y1, mPaint);
        canvas.drawLine(x1, y1, x1, y1 + (y2 - y1) / 2, mPaint);
        canvas.drawLine(x1, y1 + (y2 - y1) / 2, x1 + (x2 - x1) / 2, y2, mPaint);
        canvas.drawLine(x1 + (x2 - x1) / 2, y2, x2, y1 + (y2 - y1) / 2, mPaint);
        canvas.drawLine(x2, y1 + (y2 - y1) / 2, x2, y1, mPaint);
    }

    /**
     * Changes mPaint's colour, and later draws that use mPaint keep that colour until it is set
     * again.
     */
    public void drawframe(Canvas canvas, int x1, int y1, int x2, int y2, int color) {
        mPaint.setColor(color);
        canvas.drawLine(x1, y1, x2, y1, mPaint);
        canvas.drawLine(x2, y1, x2, y2, mPaint);
        canvas.drawLine(x2, y2, x1, y2, mPaint);
        canvas.drawLine(x1, y2, x1, y1, mPaint);
    }


    /**
     * Spreads exposureCount exposure values evenly from the lowest compensation upward into
     * exp[1..exposureCount]. The division is integer. Min -12 and max 12 give exposureSteps 25, so
     * with exposureCount 3 the step is 12 and exp becomes -12, 0, 12. Values above maxe are cut to
     * maxe, and exp has room for exposureCount up to 9.
     */
    public void refreshexp() {

        int i;
        // The integer division runs before the exposureCount > 1 test, so exposureCount must be at
        // least 2 or it throws. The CAM minus button stops at 2.
        float step = exposureSteps / (exposureCount - 1);

        if (exposureCount > 1) {

            for (i = 1; i <= exposureCount; i++) {
                // A second case: exposureSteps 25 with exposureCount 4 gives a step of 8 and
                // values -12, -4, 4 and 12.
                exp[i] = Math.round(step * (i - 1)) - maxe;
                if (exp[i] > maxe) exp[i] = maxe;
            }

        } else {
            exp[1] = 0;
        }
    }

    /**
     * Creates the folder under external storage when it is missing. The toast text is the same for
     * both folders created in onDraw.
     */
    public void createDirIfNotExists(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (file.mkdirs()) {
                showMessage("created HDR 9x");
            }
        }
    }

    public void savedata() throws FileNotFoundException, IOException {
        String filename = new File(cont.getCacheDir(),"") + "hdrc" + ".srl";
        FileOutputStream fos = new FileOutputStream(filename);
        ObjectOutputStream su = new ObjectOutputStream(fos);

        su.close();
    }

    public void loaddata() throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException {

        String s = new File(cont.getCacheDir(),"") + "hdrc" + ".srl";

        File f1 = new File(s);

        FileInputStream fstr = new FileInputStream(f1);

        ObjectInputStream su = new ObjectInputStream(fstr);

        su.close();
    }

    int setNumber;


    boolean rloaded = false;

    // finds the first unused set number
    public void nextk() {
        int i = 0;
        String filePath;
        // Returns the lowest id whose frame 1 is missing, so gaps are reused: with sets 1, 2 and 4
        // on storage, setNumber becomes 3. The scan stops at 8024.
        do {
            i++;
            filePath = "" +
                    Environment.getExternalStorageDirectory() + "/HDR 9x/F" +
                    i + " 1" +
                    ".jpg";

        } while ((i < 8024) & new File(filePath).exists());

        setNumber = i;
    }



    /**
     * Returns the EXIF thumbnail stored in the JPEG, or null when the file has none. It is much
     * smaller than the image, which keeps the browser grid cheap to fill.
     */
    public Bitmap getexift(String path) {

        ExifInterface exif = null;
        Bitmap bitmap = null;
        try {
            exif = new ExifInterface(path);
        } catch(IOException e) {

        }

        byte[] imageData = exif.getThumbnail();


        if( imageData != null ){
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }

        return bitmap;
    }


    int count;

    /**
     * Up to ten sets per scan. The grid shows slots 0 to 7, and a set in slot 8 is what makes the
     * next-page arrow appear.
     */
    Bitmap[] thumb = new Bitmap[11];
    int[] thumbIds = new int[11];
    int[] thumbSaved = new int[11];

    int lastId = 0;

   /**
    * Scans set ids after start and fills thumbnails, ids and saved flags for up to ten existing
    * sets. It stops after 30 consecutive missing ids.
    */
   public void refreshthumb(int start) {

       for (int q=0; q < 10; q++) {
           thumb[q] = null;
           thumbIds[q] = -1;
       }


        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 16;

        int misses = 0;
        int n = 0;

        do {
            // start is incremented before the first test, so start itself is skipped: page 0
            // begins at id 1.
            start++;
            String filePath = "" +
                    Environment.getExternalStorageDirectory() + "/HDR 9x/F" +
                    String.valueOf(start) + " 1" +
                    ".jpg";

            File f = new File(filePath);

            if (!f.exists()) {
                misses++;
            } else {
                thumb[n] = getexift(
                        "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +
                                String.valueOf(start) + " 1" +
                                ".jpg"
                );

                thumbIds[n] = start;
                // lastId ends as the id of the last set found, and the next page starts from
                // lastId - 3. If sets 1..10 are found, the page shows 1..8 and the next page begins
                // at id 8.
                lastId = start;

                // The flag records whether a finished PHOTO-<id> exists. SEL mode shows the view
                // button only when it does.
                String filePath1 = "" +
                        Environment.getExternalStorageDirectory() + "/DCIM/Zenith HDR/PHOTO-" +
                        String.valueOf(start) +
                        ".jpg";

                File f1 = new File(filePath1);


                if (f1.exists()) {
                    thumbSaved[n] = 1;
                } else {
                    thumbSaved[n] = 0;
                }

                n++;
                misses = 0;
            }

        } while ((((misses < 30)) & (n < 10)));

        // Shown as a toast only; ten sets found give 8.
        count = n - 2;

        showMessage(String.valueOf(count));
    }

    /**
     * Deletes frames 1, 2, ... of set n until the first missing number. Only the HDR 9x frames are
     * removed, and a PHOTO-<n> in DCIM stays.
     */
    public void deleteset(int n) {

        int i = 0;

        do {
            i++;
            String filePath = "" +
                    Environment.getExternalStorageDirectory() + "/HDR 9x/F" +
                    n + " " + i +
                    ".jpg";

            File f = new File(filePath);

            if (!f.exists()) {
                 break;
            }

            f.delete();
        } while (true);

        showMessage("Удалил");
   }


   int threadOffset;

   int quarterHeight;

   /**
    * Each worker calls mix2 with slot 4, 3 or 2 and frame number threadOffset plus the same
    * amount, and shows that frame number as a toast. mix2 is a synchronized instance method, so
    * the three calls run one after another on this view's lock, not at the same time.
    */
   class HdrMixWorker4 implements Runnable {
        @Override
        public void run() {
            showMessage(String.valueOf(threadOffset + 4));
            mix2(hdrBitmap, 4, threadOffset + 4, alignOffsets, panX, panY, sgw, sgh, kolim,gateStart, gateFull, gateFullEnd, gateEnd);
        }
    }

    class HdrMixWorker3 implements Runnable {
        @Override
        public void run() {
            showMessage(String.valueOf(threadOffset + 3));
            mix2(hdrBitmap, 3, threadOffset + 3, alignOffsets, panX, panY, sgw, sgh, kolim,gateStart, gateFull, gateFullEnd, gateEnd);
        }
    }

    class HdrMixWorker2 implements Runnable {
        @Override
        public void run() {
            showMessage(String.valueOf(threadOffset + 2));
            mix2(hdrBitmap, 2, threadOffset + 2, alignOffsets, panX, panY, sgw, sgh,  kolim,gateStart, gateFull, gateFullEnd, gateEnd);
        }
    }

    Thread workerThread;



    Thread hdrThread1;
    Thread hdrThread2;
    Thread hdrThread3;

    Thread spareThread;


    // blends up to three further frames in parallel, starting after frame offset + 1
    public void runthread(int offset) {


        threadOffset = offset;

        quarterHeight = hdrBitmap.getHeight() / 4;


        // A worker starts only if its frame exists. With kolim 3 and offset 0, frames 2 and 3 get
        // workers; with kolim 5 and offset 3, only frame 5 does.
        if (threadOffset+2 <= kolim) {
            HdrMixWorker2 r2 = new HdrMixWorker2();
            hdrThread1 = new Thread(r2);
            hdrThread1.start();
        }


        if (threadOffset+3 <= kolim) {
            HdrMixWorker3 r3 = new HdrMixWorker3();
            hdrThread2 = new Thread(r3);
            hdrThread2.start();
        }

        if (threadOffset+4 <= kolim) {
            HdrMixWorker4 r4 = new HdrMixWorker4();
            hdrThread3 = new Thread(r4);
            hdrThread3.start();
        }


        // Each join has the same condition as its start, so only threads started in this call are
        // joined. runthread returns once every started worker has finished, and savehdr relies on
        // that before it reloads or frees slots.
        if (threadOffset+2 <= kolim) {
            try {
                hdrThread1.join();
            } catch(InterruptedException a) {

            }
        }

        if (threadOffset+3 <= kolim) {
            try {
                hdrThread2.join();
            } catch (InterruptedException a) {

            }
        }

        if (threadOffset+4 <= kolim) {
            try {
                hdrThread3.join();
            } catch(InterruptedException a) {

            }
        }

    }

    /**
     * Builds the full-resolution result for set n. It decodes frame 1 at full size into hdrBitmap,
     * scales the pan and offsets, and blends frames in batches of up to three through slots 2 to
     * 4. It then makes screen-sized copies, resets the saturation curve and hue table, and
     * switches to COL mode.
     */
    public void savehdr(int n) {

        maskMode = 1;

        for (int i=0; i<=kolim; i++) {
            free(i);
        }

        initialized = false;

        System.gc();

        long time = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        // inSampleSize 1 decodes frame 1 at full resolution, and convertToMutable makes it a
        // bitmap the blend can write to.
        hdrBitmap = convertToMutable(BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + 1 + ".jpg", options));


        scale = 1.0f;

        float sc = 0;

        if (sgw != 0) {
            // Integer division of full width by preview width. A 4160-pixel frame previewed at 520
            // gives 8.
            sc = hdrBitmap.getWidth() / sgw;
        }

        panX = (int)(panX * sc);
        panY = (int)(panY * sc);

        // Zero entries are left as they are; the rest are scaled to full-size pixels.
        for (int v=0; v < kolim - 1; v++) {
            if (alignOffsets[v*2] != 0) {
                alignOffsets[v * 2] = (int) (alignOffsets[v * 2] * sc);
            }
            if (alignOffsets[v*2+1] != 0) {
                alignOffsets[v * 2 + 1] = (int) (alignOffsets[v * 2 + 1] * sc);
            }
        }

        boolean memo = true;

        if (memo) {
            // mix2 takes the slot as its second argument and the frame number as its third. The
            // first batch therefore loads frames 2 to kolim into matching slots and blends frames
            // 2 to 4.
            for (int z=2; z<=kolim; z++) {
                scaledBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + z + ".jpg", options);
                setbitmap(z, scaledBitmap);
            }

            threadOffset = 0;
            runthread(0);



            // More than four frames need more batches. With kolim 6, frames 5 and 6 go into slots
            // 2 and 3 and runthread(3) blends them as frames 5 and 6.
            if (kolim > 4) {

                if (kolim > 7) {


                    for (int z=5; z<=7; z++) {
                        scaledBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + z + ".jpg", options);
                        setbitmap(z-3, scaledBitmap);
                    }

                    System.gc();
                    runthread(3);
                    // saveImage appends .jpg, so the intermediate result is written as h2.jpg.jpg
                    // in DCIM/Zenith HDR. saveImage also draws the logo onto hdrBitmap itself
                    // before the later frames are blended in.
                    saveImage(hdrBitmap, "h2.jpg");

                    for (int z=2; z<=4; z++) {
                        free(z);
                    }


                    // Frames 8 and 9 go into slots 2 and 3 and are blended as frames 8 and 9 by
                    // runthread(6).
                    for (int z=8; z<=kolim; z++) {
                        scaledBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + z + ".jpg", options);
                        setbitmap(z-6, scaledBitmap);
                    }

                    System.gc();
                    runthread(6);
                    saveImage(hdrBitmap, "h4.jpg");

                } else {

                    // For five to seven frames, every slot from 2 up is freed first, and frames 5
                    // to kolim are reloaded into slots 2 and up.
                    for (int z=2; z<=kolim; z++) {
                        free(z);
                    }


                    for (int z=5; z<=kolim; z++) {
                        scaledBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" +  n + " " + z + ".jpg", options);
                        setbitmap(z-3, scaledBitmap);
                    }


                    runthread(3);
                }
            }

        }

        for (int z=1; z<=kolim; z++) {
            solo[z] = true;
        }


        System.gc();

        // Releases the native copies of slots 0 to 4 now that hdrBitmap holds the result.
        for (int z=0; z<=4; z++) {
            free(z);
        }

        showMessage(String.valueOf(System.currentTimeMillis() - time));

        sbros();

        // Offsets are cleared so the next set starts unaligned.
        for (int g=0; g < kolim - 1; g++) {
            alignOffsets[g*2] = 0;
            alignOffsets[g*2+1] = 0;
        }

        System.gc();



        panX = 100;
        panY = 100;
        mCamera.stopPreview();
        // The preview copy is viewHeight wide less a 0.2-unit border, and tall in proportion. At
        // viewHeight 1080 and unit 216, a 4160x3120 frame gives 1037 by 767.
        int scaledWidth = viewHeight-(int)(unitSize*0.2f);
        float koef = hdrBitmap.getHeight() / (float)hdrBitmap.getWidth();
        int secondHeight = (int)(viewHeight * koef);
        secondHeight-= (int)(unitSize*0.2f);
        scaledBitmap = Bitmap.createBitmap(scaledWidth,
                secondHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas1 = new Canvas(scaledBitmap);

        canvas1.drawBitmap(hdrBitmap, new Rect(0, 0, hdrBitmap.getWidth(), hdrBitmap.getHeight()),
                new Rect(0,0,viewHeight-(int)(unitSize*0.2f), (int)(viewHeight * koef)-(int)(unitSize*0.2f)), mPaint);

        // satBaseBitmap keeps the unsaturated preview. COL mode redraws it over scaledBitmap
        // before each sateq, so curves replace each other instead of stacking.
        satBaseBitmap = Bitmap.createBitmap(scaledWidth, secondHeight, Bitmap.Config.ARGB_8888);

        Canvas cav = new Canvas(satBaseBitmap);
        cav.drawBitmap(scaledBitmap, 0,0, mPaint);

        float hsv[] = new float[4];

        // Each of the eight sliders starts at 128, the middle of the 0 to 255 range.
        for (int y=1; y<=8; y++) {
            saturations[y] = 128;
        }

        // Sets the dot colour under each slider by hue, so slider 1 is hue 180, slider 2 is 230,
        // slider 3 is 100 and so on to slider 8 at 290. HSVToColor reads only the first three
        // entries of hsv.
        hsv[0] = 0;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[6] = Color.HSVToColor(hsv);

        hsv[0] = 30;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[5] = Color.HSVToColor(hsv);

        hsv[0] = 60;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[4] = Color.HSVToColor(hsv);

        hsv[0] = 100;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[3] = Color.HSVToColor(hsv);

        hsv[0] = 180;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[1] = Color.HSVToColor(hsv);

        hsv[0] = 230;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[2] = Color.HSVToColor(hsv);

        hsv[0] = 290;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[8] = Color.HSVToColor(hsv);

        hsv[0] = 320;
        hsv[1] = 1.0f;
        hsv[2] = 0.8f;
        colors[7] = Color.HSVToColor(hsv);

        regim = COL;

        initialized = true;
    }



    /**
     * Stamps the logo into the box from 90 to 99 percent of the width and 93 to 96 percent of the
     * height, writes the bitmap as a quality-100 JPEG into DCIM/Zenith HDR, and asks the media
     * scanner to index it. The logo is drawn onto the caller's bitmap itself.
     */
    public void saveImage(Bitmap bitmap, String filename) {

        Canvas canvas2 = new Canvas(bitmap);
        int mWidth = bitmap.getWidth();
        int mHeight = bitmap.getHeight();

        canvas2.drawBitmap(zenith, new Rect(0, 0, zenith.getWidth(), zenith.getHeight()),
                new Rect((int)(mWidth*0.9f), (int)(mHeight*0.93f), (int)(mWidth*0.99f), (int)(mHeight*0.96f)), mPaint);




        FileOutputStream outStream = null;


        try {
            String fpath = "" + Environment.getExternalStorageDirectory() + "/DCIM" + "/Zenith HDR/" + filename + ".jpg";

            outStream = new FileOutputStream(fpath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            File outputFile = new File(fpath);
            // The scan broadcast lets gallery apps list the new file.
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
            cont.sendBroadcast(i);
        } catch(Exception e) {
            showMessage("huevo");
        } finally {

            if (outStream != null) {
                try
                {
                    outStream.close();
                }
                catch (IOException e) {}
            }
        }


    }

    /**
     * Chained bracket: it locks auto exposure, sets compensation exp[exposureIndex] and takes a
     * picture. BracketStepCallback stores the frame, waits, decrements exposureIndex and calls
     * this again, and the chain ends when the index reaches 0.
     */
    public void fotogr1(int bctr) {

        if (bctr <= 0) {
            showMessage("Capture Successfully!");
            return;
        }


        params = mCamera.getParameters();

        params.setAutoExposureLock(true);

        params.setExposureCompensation(exp[exposureIndex]);

        mCamera.setParameters(params);

        // When exposureIndex equals exposureSteps, the chain pauses for delay + 500 ms and
        // restarts the preview before shooting.
        if (exposureIndex-exposureSteps == 0) {
            SystemClock.sleep(delay + 500);


            mCamera.startPreview();

        }

        mCamera.takePicture(null, null, null, new BracketStepCallback());
    }


    class BracketStepCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The file number is exposureCount - exposureIndex + 1, so the first shot (index
                // exposureCount, highest compensation) becomes frame 1. With exposureCount 3: index 3
                // gives frame 1, 2 gives frame 2, 1 gives frame 3.
                FileOutputStream fos = new FileOutputStream(
                        String.format(
                                "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" + setNumber + " " + (exposureCount - exposureIndex + 1) + ".jpg",
                                System.currentTimeMillis()
                        )
                );

                fos.write(data);
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Each shot waits delay milliseconds (1000 by default) before the next exposure is
            // applied.
            SystemClock.sleep(delay);
            exposureIndex --;
            fotogr1(exposureIndex);
        }
    }

    /**
     * Same chain as fotogr1 but without the exposure lock. The preview is restarted before each
     * shot, because takePicture stops it.
     */
    private void fotogr() {

        if (exposureIndex <= 0) {
            showMessage("Capture Successfully!");
        } else {

            params = mCamera.getParameters();

            params.setExposureCompensation(exp[exposureIndex]);

            mCamera.setParameters(params);

            mCamera.startPreview();

            if (exposureIndex - exposureSteps == 0) {
            }

            SystemClock.sleep(delay);
            mCamera.takePicture(null, null, null, new BracketBlendCallback());
        }
    }

    class BracketBlendCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream fos = new FileOutputStream(
                        String.format(
                                "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" + setNumber + " " + (exposureCount - exposureIndex + 1) + ".jpg",
                                System.currentTimeMillis()
                        )
                );

                fos.write(data);
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            exposureIndex--;
            fotogr();
        }
    }


    /**
     * The capture used by the CAM state machine. After a 100 ms pause it takes one picture, and
     * FinalCaptureCallback stores it and moves the bracket on.
     */
    public void foto()
    {
        SystemClock.sleep(100);

        mCamera.takePicture(null, null, null, new FinalCaptureCallback());
    }

    /**
     * Stores the shot under the same frame numbering as BracketStepCallback and decrements
     * exposureIndex. After the last shot it clears compensation and the exposure lock and restarts
     * the preview; for earlier shots the CAM branch restarts it when it applies the next exposure.
     */
    class FinalCaptureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream fos = new FileOutputStream(
                        String.format(
                                "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" + setNumber + " " + (exposureCount - exposureIndex + 1) + ".jpg",
                                System.currentTimeMillis()
                        )
                );

                fos.write(data);
                fos.close();


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Done in finally, so a failed write still advances the bracket. Setting wait to 0
                // and initialized to true is what lets the next CAM pass apply the following
                // exposure.
                exposureIndex--;
                if (exposureIndex == 0) {
                    params = mCamera.getParameters();
                    params.setExposureCompensation(0);

                    params.setAutoExposureLock(false);
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                }


                showMessage(String.valueOf(exposureIndex));
                wait = 0;
                initialized = true;
            }
        }

        /**
         * Stores a shot, restarts the preview and decrements exposureIndex, clearing processing at
         * 0. stime is set from the thread's CPU clock plus delay, not from uptimeMillis as in the
         * CAM loop.
         */
        class ExposureAdjustCallback implements Camera.PictureCallback {
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    showMessage("ex" + String.valueOf(exposureIndex));
                    FileOutputStream fos = new FileOutputStream(
                            String.format(
                                    "" + Environment.getExternalStorageDirectory() + "/HDR 9x/F" + setNumber + " " + (exposureCount - exposureIndex + 1) + ".jpg",
                                    System.currentTimeMillis()
                            )
                    );

                    fos.write(data);
                    fos.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                mCamera.startPreview();

                exposureIndex --;
                if (exposureIndex == 0) {
                    processing = false;
                }

                stime = SystemClock.currentThreadTimeMillis() + delay;
            }
        }

    }

    /**
     * Divides by 1,024,000, so 4000x3000 shows as 11.7.
     */
    public String megapix(int width, int height) {
        return new DecimalFormat("##.#").format(width * height / (1024.0f * 1000));
    }

    /**
     * Applies the white balance at once without reopening the camera, so the settings screen
     * previews it live.
     */
    public void setwb() {
        params = mCamera.getParameters();
        params.setWhiteBalance(wbmodes.get(whiteBalanceIndex));
        mCamera.setParameters(params);
        mCamera.startPreview();
        return;
    }


    Paint tpaint = new Paint();

    boolean first = true;

    boolean dated = false;

    boolean drawed;

    /**
     * 110 entries cover indices 0 to 101, the highest slot onPreviewFrame writes before wrapping.
     */
    int[] brightnessHistory = new int[110];

    int brightnessVelocity;

    int historyIndex = 0;

    @Override
    protected void onDraw(Canvas canvas) {


        // The first pass only sets things up and draws nothing. unitSize is still 0 here, so the
        // thumbnail width is a quarter of the canvas, 480 on a 1920-wide screen, with height 408.
        if (first) {

            tpaint.setColor(Color.YELLOW);
            tpaint.setTextSize(viewHeight/16);

            mPaint.setTextSize(canvas.getHeight() / 20);


            thumbWidth = (canvas.getWidth() - unitSize) / 4;
            thumbHeight = (int)(thumbWidth * 0.85f);

            params = mCamera.getParameters();
            params.setExposureCompensation(0);
            mCamera.setParameters(params);


            mCamera.startPreview();



            touchfocus(viewWidth/2, viewHeight/2);


            // Three shots by default; refreshexp spreads them over the whole compensation range.
            exposureCount = 3;
            refreshexp();
            nextk();


            invalidate();


            createDirIfNotExists("/HDR 9x");
            createDirIfNotExists("/DCIM/Zenith HDR");


            first = false;
        }
        else
        {

            // Settings screen. The arrows step the picture size, focus mode and white balance, and
            // OK reopens the camera with them through setoptions.
            if (regim == OPT) {
                paint2.setTextSize(viewHeight/17);
                paint2.setColor(Color.RED);
                canvas.drawBitmap(panel, new Rect(0, 0, 400, 400),
                        new Rect(viewWidth/2-(int)(unitSize*0.2f), (int)(unitSize*0.1f), viewWidth-(int)(unitSize*0.2f), viewHeight-(int)(unitSize*0.2f)), paint2);

                canvas.drawText("Settings", viewWidth/2 + unitSize*1.1f, unitSize*0.5f, paint2);

                mPaint.setColor(Color.GRAY);
                paint2.setColor(Color.BLACK);


                canvas.drawText("photo resolution", viewWidth/2 + unitSize*0.7f, unitSize*0.9f, paint2);
                canvas.drawRect(viewWidth/2  + unitSize/2, unitSize, viewWidth - unitSize, unitSize + unitSize/2, mPaint);
                canvas.drawBitmap(left, new Rect(0,0,128,128), new Rect(viewWidth/2, unitSize, viewWidth/2 + unitSize/2, unitSize + unitSize/2), paint2);
                canvas.drawText(megapix(psizes.get(pictureSizeIndex).width, psizes.get(pictureSizeIndex).height)+"MP " + psizes.get(pictureSizeIndex).width + "x" + psizes.get(pictureSizeIndex).height,
                        viewWidth/2 + unitSize*0.7f, unitSize*1.4f, paint2);
                canvas.drawBitmap(right, new Rect(0,0,128,128), new Rect(viewWidth-unitSize, unitSize, viewWidth-unitSize/2, unitSize + unitSize/2), paint2);

                canvas.drawText("focus mode", viewWidth/2 + unitSize*0.7f, unitSize*1.9f, paint2);

                canvas.drawRect(viewWidth/2  + unitSize/2, unitSize*2, viewWidth - unitSize, unitSize*2 + unitSize/2, mPaint);
                canvas.drawBitmap(left, new Rect(0,0,128,128), new Rect(viewWidth/2, unitSize*2, viewWidth/2 + unitSize/2, unitSize + (int)(unitSize*1.5f)), paint2);
                canvas.drawText(focusmodes.get(focusModeIndex),
                        viewWidth/2 + unitSize, unitSize*2.4f, paint2);
                canvas.drawBitmap(right, new Rect(0,0,128,128), new Rect(viewWidth-unitSize, unitSize*2, viewWidth-unitSize/2, unitSize + (int)(unitSize*1.5f)), paint2);

                canvas.drawText("white balance", viewWidth/2 + unitSize*0.7f, unitSize*2.9f, paint2);

                canvas.drawRect(viewWidth/2  + unitSize/2, unitSize*3, viewWidth - unitSize, unitSize*3 + unitSize/2, mPaint);
                canvas.drawBitmap(left, new Rect(0,0,128,128), new Rect(viewWidth/2, unitSize*3, viewWidth/2 + unitSize/2, unitSize + (int)(unitSize*2.5f)), paint2);
                canvas.drawText(wbmodes.get(whiteBalanceIndex),
                        viewWidth/2 + unitSize, unitSize*3.4f, paint2);
                canvas.drawBitmap(right, new Rect(0,0,128,128), new Rect(viewWidth-unitSize, unitSize*3, viewWidth-unitSize/2, unitSize + (int)(unitSize*2.5f)), paint2);



                mPaint.setColor(Color.BLACK);

                canvas.drawBitmap(buttonAltBitmap, new Rect(0, 0, 128, 128),
                        new Rect(viewWidth-(int)(unitSize*1.2f), viewHeight-(int)(unitSize*1.2f),
                                (int)(viewWidth-unitSize*0.2f), (int)(viewHeight-unitSize*0.2f)), mPaint);

                canvas.drawText("OK", viewWidth-(int)(unitSize*1.1d), viewHeight-unitSize*0.6f, mPaint);

                // Zones are registered after drawing, so the key values read below come from
                // touches tested against the zones of the previous pass.
                treset();

                ttest(viewWidth-(int)(unitSize*1.2f), viewHeight-(int)(unitSize*1.2f),
                        (int)(viewWidth-unitSize*0.2f),(int)(viewHeight-unitSize*0.2f), 8);

                ttest(viewWidth/2, unitSize, viewWidth/2 + unitSize/2, unitSize + unitSize/2, 1);
                ttest(viewWidth - unitSize, unitSize, viewWidth - unitSize/2, unitSize + unitSize/2, 2);

                // focus mode arrows
                ttest(viewWidth/2, unitSize*2, viewWidth/2 + unitSize/2, unitSize + (int)(unitSize*1.5f), 3);
                ttest(viewWidth - unitSize, unitSize*2, viewWidth-unitSize/2, unitSize + (int)(unitSize*1.5f), 4);

                // wb zone
                ttest(viewWidth/2, unitSize*3, viewWidth - unitSize/2, unitSize*4, 5);
                ttest(viewWidth/2, unitSize*3, viewWidth/2 + unitSize/2, unitSize + (int)(unitSize*2.5f), 6);
                ttest(viewWidth - unitSize, unitSize*3, viewWidth-unitSize/2, unitSize + (int)(unitSize*2.5f), 7);


                if (key[8] > 0) {
                    setoptions();
                    key[8] = 0;
                }


                if (key[1] == 1) {
                    if (pictureSizeIndex > 0) {
                        pictureSizeIndex--;
                    }
                    key[1] = 0;
                }
                if (key[2] == 1) {
                    if (pictureSizeIndex < psizes.size()-1) {
                        pictureSizeIndex++;
                    }
                    key[2] = 0;
                }

                if (key[3] == 1) {
                    if (focusModeIndex > 0) {
                        focusModeIndex--;
                    }
                    key[3] = 0;
                }
                if (key[4] == 1) {
                    if (focusModeIndex < focusmodes.size()-1) {
                        focusModeIndex++;
                    }
                    key[4] = 0;
                }


                // White balance changes go through setwb right away, while picture size and focus
                // mode wait for OK.
                if (key[6] == 1) {
                    if (whiteBalanceIndex > 0) {
                        whiteBalanceIndex--;
                    }
                    setwb();
                    key[6] = 0;
                }
                if (key[7] == 1) {
                    key[7] = 0;
                    if (whiteBalanceIndex < wbmodes.size()-1) {
                        whiteBalanceIndex++;
                    }
                    setwb();
                }

                invalidate();
            }



            // Saturation editor: it shows the blended preview, eight hue sliders, and a start
            // button that applies the curve at full size and saves.
            if (regim == COL) {
                tpaint.setTextSize(viewHeight/16);

                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(0,0,viewHeight,viewHeight),
                        mPaint);

                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(viewHeight,0,viewHeight*2,viewHeight),
                        mPaint);

                canvas.drawBitmap(metall, new Rect(0, 0, metall.getWidth(), metall.getHeight()),
                        new Rect(0,(int)(viewHeight*0.8f),viewWidth,viewHeight),
                        mPaint);

                mPaint.setColor(Color.BLACK);

                float koef = hdrBitmap.getHeight() / (float)hdrBitmap.getWidth();


                canvas.drawRect((int)(unitSize*0.1f), (int)(unitSize*0.1f), viewHeight+(int)(unitSize*0.1f), (int)(viewHeight * koef) + (int)(unitSize*0.1f), mPaint);


                canvas.drawBitmap(scaledBitmap,
                        (int)(unitSize*0.2f), (int)(unitSize*0.2f), mPaint);

                // The bottom of the side panel, about viewWidth - viewHeight. 1920x1080 with unit
                // 216 gives 839.
                int panelBottom = ((viewWidth + (int)(unitSize*0.1f)) - (viewHeight + (int)(unitSize*0.2f)));

                panelBottom += (int)(unitSize*0.1f);

                canvas.drawBitmap(panel, new Rect(0, 0, 400, 400),
                        new Rect(viewHeight+(int)(unitSize*0.2f),(int)(unitSize*0.1f),viewWidth-(int)(unitSize*0.1f),panelBottom), mPaint);


                int startHeight = (int)(unitSize*0.4f);
                int sliderSize = unitSize / 5;

                // Eight sliders over nine gaps. With panelBottom 839 the spacing is 93.
                int sliderMargin = panelBottom/9;

                for (int y=1; y<=8; y++) {
                    mPaint.setColor(Color.BLACK);

                    canvas.drawRect(sliderMargin*y+ viewHeight + (int)(unitSize*0.2f) - sliderSize, startHeight, sliderMargin*y+ viewHeight + (int)(unitSize*0.22f) - sliderSize, panelBottom - unitSize/2, mPaint);
                    // The slider thumb's y maps saturation onto the track from panelBottom -
                    // unitSize/2 up to startHeight. With unit 216 that is 731 to 86, so 128 sits
                    // at 731 - 128 * 645 / 255 = 407.
                    canvas.drawBitmap(slider,new Rect(0,0,39,39),
                            new Rect(sliderMargin*y+ viewHeight + (int)(unitSize*0.2f - sliderSize) - unitSize/7,
                                    (int)(panelBottom-unitSize/2 - saturations[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)) - unitSize/7,
                                    sliderMargin*y+ viewHeight + (int)(unitSize*0.2f) - sliderSize + unitSize/7,
                                    (int)(panelBottom-unitSize/2 - saturations[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)+unitSize/7)), mPaint);

                    mPaint.setColor(colors[y]);

                    canvas.drawOval(new RectF(sliderMargin*y+ viewHeight + (int)(unitSize*0.2f - sliderSize) - unitSize/12,
                            (int)(panelBottom-unitSize/2 - saturations[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)) - unitSize/12,
                            sliderMargin*y+ viewHeight + (int)(unitSize*0.2f) - sliderSize + unitSize/12,
                            (int)(panelBottom-unitSize/2 - saturations[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)+unitSize/12)), mPaint);
                }

                canvas.drawBitmap(buttonAltBitmap, new Rect(0,0,128,128),
                new Rect(viewWidth - unitSize, viewHeight - unitSize,
                        viewWidth, viewHeight), mPaint);
                canvas.drawText("start",
                        viewWidth - (int)(unitSize*0.8f), viewHeight - unitSize*0.4f, mPaint);

                treset();

                ttest(viewHeight + (int)(unitSize*0.2f), startHeight,
                        viewWidth - (int)(unitSize*0.1f), panelBottom-unitSize/2, 1);

                if (key[1] == 1) {
                    // The slider is picked from where the press landed. A press at x 1350 with the
                    // panel starting at 1123 gives 227 / 93 + 1 = 3.
                    satIndex = (keyStartX[1] - (viewHeight + (int)(unitSize*0.2f))) / sliderMargin + 1;
                }
                if (key[1] == 2) {
                    // Inverts the thumb mapping, so dragging to y 407 gives back 128. Values above
                    // 255 are clamped.
                    saturations[satIndex] = (int)((panelBottom-unitSize/2 - keyStartY[1]) / ((panelBottom-unitSize/2-startHeight)/255.0f));

                    if (saturations[satIndex] > 255) saturations[satIndex] = 255;

                    // restore the unsaturated preview before applying the new curve
                    Canvas canva = new Canvas(scaledBitmap);
                    canva.drawBitmap(satBaseBitmap, 0,0, mPaint);


                    // Applies the eight-value curve to the restored preview. initrec then starts
                    // loading an interstitial ad.
                    sateq(scaledBitmap, saturations);

                    initrec();
                }

                ttest(viewWidth - unitSize, viewHeight - unitSize,
                        viewWidth, viewHeight, 2);

                if (key[2] > 0) {
                    process = 10;
                    key[2] = 0;
                }

                // Two-pass hand-off: the pass with process 10 draws the processing box and sets
                // 11, and the next pass does the heavy work, so the box is on screen while it
                // runs.
                if (process == 10)
                {
                    tpaint.setColor(Color.YELLOW);
                    mPaint.setColor(Color.GRAY);

                    canvas.drawRect(viewWidth/2-unitSize*2,viewHeight/2-unitSize,viewWidth/2+unitSize*2,viewHeight/2+unitSize, mPaint);
                    canvas.drawText("Processing " + String.valueOf(kolim) + " photos",(int)(viewWidth/2-unitSize*1.7),viewHeight/2,tpaint);

                    process = 11;
                } else
                    if (process == 11) {
                        process = 0;
                        initialized = false;
                        // The same curve is applied to the full-size image before it is saved as
                        // PHOTO-<setNumber>.
                        sateq(hdrBitmap, saturations);


                        // The result is saved as PHOTO-<setNumber>. The browser is then refreshed
                        // at the current page so the new view button appears, and a loaded
                        // interstitial is shown.
                        saveImage(hdrBitmap, "PHOTO-" + String.valueOf(setNumber));
                        refreshthumb(startpage);
                        regim = SEL;
                        initialized = true;

                        show();
                    }

                invalidate();
            }

            // Blend editor. It shows hdrBitmap, one level slider per frame 1 to kolim-1, the two
            // range sliders, a diagram of each frame's gate, and a next button that runs savehdr.
            if (regim == PRO && initialized) {


                mPaint.setTextSize(unitSize/6);


                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(0,0,viewHeight,viewHeight),
                        mPaint);

                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(viewHeight,0,viewHeight*2,viewHeight),
                        mPaint);

                canvas.drawBitmap(metall, new Rect(0, 0, metall.getWidth(), metall.getHeight()),
                        new Rect(0,(int)(viewHeight*0.8f),viewWidth,viewHeight),
                        mPaint);

                mPaint.setColor(Color.BLACK);

                float koef = hdrBitmap.getHeight() / (float)hdrBitmap.getWidth();

                canvas.drawRect((int)(unitSize*0.1f), (int)(unitSize*0.1f), viewHeight+(int)(unitSize*0.1f), (int)(viewHeight * koef) + (int)(unitSize*0.1f), mPaint);

                canvas.drawBitmap(hdrBitmap, new Rect(0,0,hdrBitmap.getWidth(),hdrBitmap.getHeight()),
                        new Rect((int)(unitSize*0.2f), (int)(unitSize*0.2f), viewHeight, (int)(viewHeight * koef)), mPaint);


                int panelBottom = ((viewWidth + (int)(unitSize*0.1f)) - (viewHeight + (int)(unitSize*0.2f)));

                panelBottom += (int)(unitSize*0.1f);

                canvas.drawBitmap(panel, new Rect(0, 0, 400, 400),
                        new Rect(viewHeight+(int)(unitSize*0.2f),(int)(unitSize*0.1f),viewWidth-(int)(unitSize*0.1f),panelBottom), mPaint);


                int startHeight = (int)(unitSize*0.4f);
                int sliderSize = unitSize / 5;

                // One slider per frame 1..kolim-1, spaced at panelBottom / kolim.
                int sliderMargin = panelBottom/kolim;

                for (int y=1; y<kolim; y++) {
                    canvas.drawRect(sliderMargin*y+ viewHeight + (int)(unitSize*0.2f) - sliderSize, startHeight, sliderMargin*y+ viewHeight + (int)(unitSize*0.22f) - sliderSize, panelBottom - unitSize/2, mPaint);
                    canvas.drawBitmap(slider,new Rect(0,0,39,39),
                            new Rect(sliderMargin*y + (int)(hdrBitmap.getWidth()*scale)+ (int)(unitSize*0.2f - sliderSize) - unitSize/7,
                                    (int)(panelBottom-unitSize/2 - levels[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)) - unitSize/7,
                                    sliderMargin*y+ viewHeight + (int)(unitSize*0.2f) - sliderSize + unitSize/7,
                                    (int)(panelBottom-unitSize/2 - levels[y] * ((panelBottom-unitSize/2-startHeight)/255.0f)+unitSize/7)), mPaint);

                    // The label is y minus kolim/2 in integer division. With kolim 5, sliders 1 to
                    // 4 read ev -1, ev +0, ev +1 and ev +2.
                    canvas.drawText("ev " + (((y - kolim/2) > -1) ? "+" :"") + String.valueOf(y-kolim/2),
                            sliderMargin*y+ viewHeight + (int)(unitSize*0.22f) - sliderSize, panelBottom - unitSize/2 + unitSize*0.3f, mPaint);
                }


                // Each range slider sits at unitSize/5 + value * ((3u - u/5) / 100), using integer
                // step width. With unit 216 the step is 6, so overlayRange 30 sits at 223.
                canvas.drawRect(unitSize/5,viewHeight - unitSize*0.8f,unitSize*3,viewHeight - unitSize*0.8f+unitSize*0.02f,mPaint);
                canvas.drawText("release", (int)(unitSize*3.1f),viewHeight - unitSize*0.8f, mPaint);
                canvas.drawBitmap(slider,new Rect(0,0,39,39),
                        new Rect(
                                unitSize/5+overlayRange*((unitSize*3-unitSize/5)/100) - unitSize/7,
                                (int)(viewHeight - unitSize*0.8f-unitSize/7),
                                unitSize/5+overlayRange*((unitSize*3-unitSize/5)/100) + unitSize/7,
                                (int)(viewHeight - unitSize*0.8f+unitSize/7)),
                        mPaint);

                canvas.drawRect(unitSize/5,viewHeight - unitSize*0.3f,unitSize*3,viewHeight - unitSize*0.3f+unitSize*0.02f,mPaint);
                canvas.drawText("overlay", (int)(unitSize*3.1f),viewHeight - unitSize*0.3f, mPaint);

                canvas.drawBitmap(slider,new Rect(0,0,39,39),
                        new Rect(
                                unitSize/5+underRange*((unitSize*3-unitSize/5)/100) - unitSize/7,
                                (int)(viewHeight - unitSize*0.3f-unitSize/7),
                                unitSize/5+underRange*((unitSize*3-unitSize/5)/100) + unitSize/7,
                                (int)(viewHeight - unitSize*0.3f+unitSize/7)),
                        mPaint);



                mPaint.setColor(Color.BLUE);
                canvas.drawRect(viewWidth - unitSize*4, viewHeight-unitSize,
                        viewWidth - unitSize, viewHeight, mPaint);


                int startY = viewHeight-unitSize;

                int startX = viewWidth - unitSize*4;
                // Row spacing in the gate diagram, using integer division first: unit 216 with
                // four frames gives 30. Gate values are drawn as raw pixel offsets from startX.
                float step1 = unitSize / (kolim+3);

                // one line per frame showing its blend gates
                for (int y=2; y<=kolim; y++) {
                    mPaint.setColor(Color.rgb(y*22, y*22, y*22));

                    canvas.drawLine(startX + gateStart[y], startY + step1*y, startX + gateEnd[y], startY + step1*y, mPaint);
                    canvas.drawCircle(startX + gateFull[y], startY + step1*y, 5, tpaint);
                    canvas.drawCircle(startX + gateFullEnd[y], startY + step1*y, 5, tpaint);
                }


                canvas.drawBitmap(buttonAltBitmap, new Rect(0,0,128,128),
                        new Rect(viewWidth - unitSize, viewHeight - unitSize,
                                viewWidth, viewHeight), mPaint);
                canvas.drawText("next",
                        viewWidth - (int)(unitSize*0.8f), viewHeight - unitSize*0.4f, mPaint);


                treset();

                ttest(viewWidth - unitSize, viewHeight - unitSize,
                        viewWidth, viewHeight, 4);

                if (key[4] > 0) {
                    process = 10;
                    key[4] = 0;
                }

                // The strip under both range sliders. A press above viewHeight - unitSize/2 sets
                // overlayRange and a press below sets underRange, each as (x - u/5) / step, so x
                // 223 gives 30.
                ttest(unitSize/5, viewHeight - unitSize, unitSize*3, viewHeight,3);

                if (key[3] > 0) {
                    if (keyStartY[3] < viewHeight - unitSize*0.5f) {
                        overlayRange = (keyStartX[3] - unitSize/5) / ((unitSize*3-unitSize/5)/100);
                    } else {
                        underRange = (keyStartX[3] - unitSize/5) / ((unitSize*3-unitSize/5)/100);
                    }

                    // Frame 2's end reads levels[3], which is levels[kolim+1] when kolim is 2, so
                    // this gives it an end of 255 plus both ranges.
                    levels[kolim+1] = 255;

                    // The sliders write levels 1 to kolim-1 only, so levels[0] keeps its initial 0
                    // and frame 2 starts at 0. Unlike newhdr, gateStart here subtracts only
                    // overlayRange.
                    gateStart[2] = levels[0];
                    gateFull[2] = levels[1] - underRange;
                    gateFullEnd[2] = levels[2] + underRange;
                    gateEnd[2] = levels[3] + underRange + overlayRange;


                    for (int y=3; y<kolim; y++) {
                        gateStart[y] =  levels[y-2] - overlayRange;
                        gateFull[y] = levels[y-1] - underRange;
                        gateFullEnd[y] = levels[y] + underRange;
                        gateEnd[y] = levels[y+1] + underRange + overlayRange;
                    }

                    gateStart[kolim] = levels[kolim-2];
                    gateFull[kolim] = levels[kolim-1];
                    gateFullEnd[kolim] = 255;
                    gateEnd[kolim] = 255;



                    refh(3);
                }


                ttest(viewHeight + (int)(unitSize*0.2f), startHeight,
                        viewWidth - (int)(unitSize*0.1f), panelBottom-unitSize/2, 1);

                if (key[1] > 0) {
                    // Picks the slider from the press x with spacing panelBottom / kolim, then
                    // sets its level with the same inverse mapping used in COL mode.
                    int y = (keyStartX[1] - (viewHeight + (int)(unitSize*0.2f))) / sliderMargin + 1;

                    levels[y] = (int)((panelBottom-unitSize/2 - keyStartY[1]) / ((panelBottom-unitSize/2-startHeight)/255.0f));

                    if (levels[y] > 255) levels[y] = 255;

                    levels[kolim+1] = 255;

                    gateStart[2] = levels[0];
                    gateFull[2] = levels[1] - underRange;
                    gateFullEnd[2] = levels[2] + underRange;
                    gateEnd[2] = levels[3] + underRange + overlayRange;

                    for (int f=3; f<kolim; f++) {
                        gateStart[f] =  levels[f-2] - overlayRange;
                        gateFull[f] = levels[f-1] - underRange;
                        gateFullEnd[f] = levels[f] + underRange;
                        gateEnd[f] = levels[f+1] + underRange + overlayRange;
                    }

                    gateStart[kolim] = levels[kolim-2];
                    gateFull[kolim] = levels[kolim-1];
                    gateFullEnd[kolim] = 255;
                    gateEnd[kolim] = 255;


                    refh(0);
                }

                ttest((int)(unitSize*0.2f), (int)(unitSize*0.2f),
                        viewHeight, (int)(viewHeight * koef), 2);

                if (key[2] > 0) {
                    // Converts the tap to hdrBitmap pixels by removing the border and dividing by
                    // scale. At scale 2.077, x 251 gives (251 - 43) / 2.077 = 100.
                    panX = (int)((keyStartX[2] - (int)(unitSize*0.2f)) / scale);
                    panY = (int)((keyStartY[2] - (int)(unitSize*0.2f)) / scale);
                    initialized = true;
                    refh(0);

                    key[2] = 0;
                }

                // Same two-pass processing overlay as COL mode; the second pass runs savehdr,
                // which switches the screen to COL.
                if (process == 10)
                {
                    tpaint.setColor(Color.YELLOW);

                    canvas.drawRect(viewWidth/2-unitSize*2,viewHeight/2-unitSize,viewWidth/2+unitSize*2,viewHeight/2+unitSize, mPaint);
                    canvas.drawText("Processing " + String.valueOf(kolim) + " photos",
                            (int)(viewWidth/2-unitSize*1.7),viewHeight/2, tpaint);
                    invalidate();

                    process = 11;
                } else
                if (process == 11) {
                    process = 0;
                    initialized = false;

                    savehdr(setNumber);

                    initialized = true;

                }

                invalidate();
            }




            // Set browser. It pages through thumbnails eight at a time, and the selected set can
            // be opened for blending, deleted, or its saved result viewed.
            if (regim == SEL && initialized) {

                mPaint.setTextSize(viewHeight / 20);
                canvas.drawColor(Color.RED);

                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(0,0,viewHeight,viewHeight),
                        mPaint);

                canvas.drawBitmap(tex, new Rect(0, 0, tex.getWidth(), tex.getHeight()),
                        new Rect(viewHeight,0,viewHeight*2,viewHeight),
                        mPaint);

                canvas.drawBitmap(metall, new Rect(0, 0, metall.getWidth(), metall.getHeight()),
                        new Rect(0,(int)(viewHeight*0.8f),viewWidth,viewHeight),
                        mPaint);


                // The back arrow appears only away from the first page, matching the startpage > 0
                // test on its key.
                if (startpage > 0) {
                    canvas.drawBitmap(left, new Rect(0, 0, 128, 128),
                            new Rect(0, viewHeight - unitSize,
                                    unitSize, viewHeight), mPaint);
                }
                treset();

                if (thumb[8] != null) {
                    canvas.drawBitmap(right, new Rect(0, 0, 128, 128),
                            new Rect(viewWidth - unitSize, viewHeight - unitSize,
                                    viewWidth, viewHeight), mPaint);
                }





                // selk starts at 50, outside the grid, so the buttons appear only after a
                // thumbnail is picked, and only while its cell holds a set.
                if ((selk > -1) & (selk < 9) && (thumbIds[selk] > -1)) {
                    canvas.drawBitmap(buttonAltBitmap, new Rect(0, 0, 128, 128),
                            new Rect(viewWidth / 2, viewHeight - unitSize,
                                    viewWidth / 2 + unitSize, viewHeight), mPaint);

                    mPaint.setColor(Color.BLACK);
                    canvas.drawText("OPEN", viewWidth / 2 + unitSize / 5,
                            viewHeight - unitSize + unitSize / 2.1f, mPaint);

                    if (thumbSaved[selk] == 1) {
                        mPaint.setColor(Color.BLACK);
                        canvas.drawBitmap(buttonAltBitmap, new Rect(0, 0, 128, 128),
                                new Rect(viewWidth / 2 - unitSize, viewHeight - unitSize,
                                        viewWidth / 2, viewHeight), mPaint);


                        canvas.drawText("view.",
                                viewWidth / 2 - (int) (unitSize * 0.9), viewHeight - unitSize + unitSize / 2.1f, mPaint);

                    }

                    canvas.drawBitmap(buttonAltBitmap, new Rect(0, 0, 128, 128),
                            new Rect(viewWidth / 2 - unitSize * 2, viewHeight - unitSize,
                                    viewWidth / 2 - unitSize, viewHeight), mPaint);
                    mPaint.setColor(Color.RED);
                    canvas.drawText("DEL", viewWidth / 2 - unitSize * 1.8f,
                            viewHeight - unitSize + unitSize / 2.1f, mPaint);

                    ttest(viewWidth / 2 - unitSize, viewHeight - unitSize,
                            viewWidth / 2, viewHeight, 6);

                    if (key[6] > 0) {

                        String filePath = "" +
                                Environment.getExternalStorageDirectory() + "/DCIM/Zenith HDR/PHOTO-" +
                                String.valueOf(thumbIds[selk]) +
                                ".jpg";

                        File file = new File(filePath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the saved PHOTO-<id> in any app that handles image views, through
                        // a file URI.
                        intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/*");
                        cont.startActivity(intent);
                        key[6] = 0;
                    }

                    ttest(viewWidth / 2 - unitSize * 2, viewHeight - unitSize,
                            viewWidth / 2 - unitSize, viewHeight, 3);

                    if (key[3] > 0) {
                        // Deletes the set's frames and rescans the same page so the grid drops it.
                        deleteset(thumbIds[selk]);
                        refreshthumb(startpage);
                        key[3] = 0;
                    }

                    ttest(viewWidth / 2, viewHeight - unitSize,
                            viewWidth / 2 + unitSize, viewHeight, 5);

                    if (key[5] > 0) {
                        // setNumber now names the opened set, so savehdr and saveImage write under
                        // its number.
                        setNumber = thumbIds[selk];

                        newhdr(thumbIds[selk]);
                        regim = PRO;
                        key[5] = 0;
                    }
                }

                // Four columns and two rows. Cell i = 5 is column 1, row 1, at x 21 + 480 = 501
                // and y 54 + 408 = 462 with unit 216 and the first-pass thumbnail size.
                for (int i = 0; i < 8; i++) {

                    if (thumb[i] != null){
                        int x = (int) (unitSize * 0.1f) + (i - (i / 4) * 4) * thumbWidth;
                        int y = (int) (unitSize * 0.25f) + (i / 4) * thumbHeight;

                        canvas.drawBitmap(perf, new Rect(0, 0, perf.getWidth(), perf.getHeight()),
                                new Rect(x, y, x + (int) (thumbWidth * 0.9f), y + (int) (thumbHeight * 0.9f)), mPaint);
                        mPaint.setColor(Color.YELLOW);

                        Paint ppt = new Paint();
                        ppt.setTextSize(unitSize / 12);
                        ppt.setColor(Color.YELLOW);

                        canvas.drawText(String.valueOf(thumbIds[i]), x + (int) (unitSize * 0.34f), y + (int) (thumbHeight * 0.82f), ppt);


                        canvas.drawBitmap(thumb[i],
                                new Rect(0, 0, thumb[i].getWidth(), thumb[i].getHeight()),
                                new Rect(x + (int) (unitSize * 0.06f), y + (int) (unitSize * 0.35f),
                                        x + (int) (thumbWidth * 0.87f), y + (int) (thumbHeight * 0.716f)), mPaint
                        );

                        if (i == selk)
                            drawframe(canvas, x + (int) (unitSize * 0.06f), y + (int) (unitSize * 0.35f),
                                    x + (int) (thumbWidth * 0.87f), y + (int) (thumbHeight * 0.716f), Color.YELLOW);


                    }
                }


                ttest(0, viewHeight - unitSize, unitSize, viewHeight, 4);

                // Only one earlier page is remembered, so going back twice returns to the same
                // predpage.
                if ((startpage > 0) & (key[4] ==1)) {
                    initialized = false;
                    startpage = predpage;
                    refreshthumb(startpage);
                    initialized = true;
                    key[4] = 0;
                }




                ttest(viewWidth - unitSize, viewHeight - unitSize,
                        viewWidth, viewHeight, 2);

                if ((thumb[8] != null) & (key[2] == 1)) {
                    initialized = false;
                    predpage = startpage;
                    startpage = lastId - 3;
                    refreshthumb(startpage);
                    initialized = true;
                    key[2] = 0;
                }

                // Whole-screen zone; the press point decides which cell, if any, becomes selected.
                ttest(0,0, viewWidth,viewHeight, 1);

                if (key[1] > 0) {
                    for (int i = 0; i < 8; i++) {
                        int xs = (int) (unitSize * 0.1f) + (i - (i / 4) * 4) *
                                thumbWidth;
                        int ys = (int) (unitSize * 0.25f) + (i / 4) * thumbHeight;

                        // Strict bounds, so a press between cells or below the grid leaves the
                        // selection unchanged.
                        if ((keyStartX[1] > (xs)) & (keyStartX[1] < (xs + thumbWidth)) &
                                (keyStartY[1] > (ys)) & (keyStartY[1] < (ys + thumbHeight))) {

                            selk = i;
                        }
                    }
                    key[1] = 0;
                }

                invalidate();
            }



                // Camera screen. It draws the preview overlay and exposure scale, runs the bracket
                // state machine, and hands the preview buffer back each pass.
                if (regim == CAM)
                {

                        if (mCamera != null) {

                            if (exposureIndex > 0) {
                            }

                            canvasWidth = canvas.getWidth();
                            canvasHeight = canvas.getHeight();

                            // unitSize is fixed here as a fifth of the canvas height, 216 for
                            // 1080. The other screens size everything from it, and regim starts at
                            // CAM, so this runs before any of them draws.
                            if (unitSize == 0) unitSize = canvasHeight/5;


                            mPaint.setColor(Color.RED);

                            canvas.drawText("ZENITH HDR v1.0", unitSize*1.2f, 50, mPaint);

                            // Pixel distance between compensation ticks across the bar between the
                            // two buttons. A 1920-wide canvas with unit 216 and 25 steps gives
                            // 1488 / 24 = 62.
                            if (step == 0) {
                                step =  (canvas.getWidth() - unitSize*2)
                                        /
                                        (float)(exposureSteps - 1);
                            }

                            mPaint.setColor(Color.argb(100,255,255,255));

                            canvas.drawRect(new Rect(0,0,unitSize, unitSize), mPaint);

                            canvas.drawBitmap(film, new Rect(0, 0, 128, 128),
                                    new Rect(0, 0,
                                            unitSize, unitSize), mPaint);
                            canvas.drawBitmap(swich, new Rect(0, 0, 128, 128),
                                    new Rect(viewWidth - unitSize, 0,
                                            viewWidth, unitSize), mPaint);
                            canvas.drawBitmap(gear, new Rect(0, 0, 128, 128),
                                    new Rect(0, viewHeight - unitSize*2,
                                            unitSize, viewHeight - unitSize*1), mPaint);

                    canvas.drawBitmap(buttonBitmap, new Rect(0, 0, 128, 128),
                            new Rect(canvasWidth - unitSize, canvasHeight - unitSize*2,
                                    canvasWidth, canvasHeight - unitSize), mPaint);

                        // minus button
                    drawframe(canvas,0,viewHeight - unitSize, unitSize,viewHeight, Color.YELLOW);
                            canvas.drawText("-", unitSize/3, viewHeight - (int)(unitSize*0.7d), mPaint);
                        // plus button
                    drawframe(canvas,viewWidth - unitSize,viewHeight - unitSize, viewWidth,viewHeight, Color.YELLOW);
                            canvas.drawText("+", viewWidth - (int)(unitSize*0.7d), viewHeight - (int)(unitSize*0.7d), mPaint);

                    tpaint.setColor(Color.argb(100,100,100,100));
                    canvas.drawRect(0, unitSize, unitSize*0.7f, viewHeight - unitSize*2, tpaint);


                    // brightness indicator
                    canvas.drawRect(unitSize*0.1f, viewHeight - unitSize*2 - ksum,
                            unitSize*0.6f, viewHeight - unitSize*2+5-ksum, mPaint
                    );

                    // Shows the brightness velocity that the bracket loop waits on.
                    canvas.drawText(String.valueOf(brightnessVelocity),  unitSize*0.3f, unitSize*1.4f, mPaint);

                            // Counts down from the 50 set by startcamera or setoptions, reaching 1
                            // about 49 passes later; at that point the centre is refocused and
                            // brightness sampling resumes.
                            if (process > 0) process--;

                            if (process == 1) {
                                touchfocus(viewWidth/2, viewHeight/2);

                                showMessage("zamer");

                                zamer = true;
                            }



                            // bracketing: set the exposure, wait for the preview to settle, then shoot
                            if (initialized) {
                                if (exposureIndex > 0) {
                                    // wait 0 applies exp[exposureIndex] and notes the time. wait 1
                                    // moves on once the brightness starts changing (velocity above
                                    // 20) or 500 ms pass. wait 2 shoots once velocity drops below
                                    // 3. exposureIndex counts down from exposureCount, so the
                                    // highest compensation is shot first.
                                    if (wait == 0) {
                                        // Each bracket gets a fresh set number.
                                        if (exposureIndex == exposureCount) nextk();
                                        params = mCamera.getParameters();
                                        params.setExposureCompensation(exp[exposureIndex]);
                                        mCamera.setParameters(params);
                                        mCamera.startPreview();
                                        stime = SystemClock.uptimeMillis();

                                        wait = 1;
                                    } else
                                        if (wait == 1) {
                                        if (brightnessVelocity > 20) {
                                            wait = 2;
                                        } else {
                                            long sec = SystemClock.uptimeMillis() - stime;
                                            if (sec > 500) {
                                                wait = 2;
                                            }
                                        }
                                    }

                                    // Shoots once the brightness has settled. initialized goes
                                    // false so no pass repeats the shot, and FinalCaptureCallback
                                    // sets it true again with wait 0. With exp -12, 0 and 12, the
                                    // shots are 12, 0 and -12, stored as frames 1, 2 and 3.
                                    if ((wait == 2) && (brightnessVelocity < 3))
                                        {
                                        initialized = false;
                                        foto();
                                    }
                                }

                            }


                            mPaint.setColor(Color.WHITE);

                            canvas.drawLine(unitSize,viewHeight-unitSize/2,viewWidth-unitSize,viewHeight-unitSize/2, mPaint);

                            // One tick per compensation step, exposureSteps in all.
                            for (int i=0; i < exposureSteps; i++) {
                                canvas.drawLine(unitSize + (int)(step*i),viewHeight-unitSize/2,unitSize + (int)(step*i),viewHeight, mPaint);
                            }

                            for (int i=1; i <= exposureCount; i++) {

                                // A marker sits at u + step * (exp[i] + maxe), so with range
                                // -12..12 the markers for -12, 0 and 12 land at 216, 960 and 1704.
                                // The filled box marks marker exposureIndex + 1.
                                if (i == (exposureIndex + 1)) {
                                    canvas.drawRect(unitSize + (int) (step * (exp[i] + maxe)) - unitSize / 5, viewHeight - unitSize, unitSize + (int) (step * (exp[i] + maxe)) + unitSize / 5, viewHeight - unitSize / 2, mPaint);
                                }

                                drawdom(canvas,
                                        unitSize + (int) (step * (exp[i] + maxe)) - unitSize / 5,
                                        viewHeight - unitSize,
                                        unitSize + (int) (step * (exp[i] + maxe)) + unitSize / 5,
                                        viewHeight - unitSize / 2);

                                canvas.drawText(String.valueOf(i),
                                        unitSize + (int) (step * (exp[i] + maxe)) - unitSize / 9,
                                        viewHeight - (int) (unitSize * 0.7d), mPaint);
                            }


                            // The focus frame fades: fstate 20 from touchfocus gives alpha 200,
                            // dropping by 10 per pass and stopping at 10.
                            drawframe(canvas, focusX-unitSize/10, focusY-unitSize/10, focusX+unitSize/10, focusY+unitSize/10, Color.argb(fstate*10, 255,255,0));

                            if (fstate > 1)
                                fstate = fstate - 1;


                            invalidate();

                            // With setPreviewCallbackWithBuffer, the next onPreviewFrame arrives
                            // only after the buffer is handed back here.
                            mCamera.addCallbackBuffer(mVideoSource);



                }

                    treset();

                    // Gear icon opens the settings screen.
                    ttest(0, viewHeight - unitSize * 2, unitSize, viewHeight - unitSize, 8);

                    if (key[8] > 0) {
                        regim = OPT;
                        key[8] = 0;
                    }

                    ttest(viewWidth - unitSize, 0, viewWidth, unitSize, 7);

                    // Switching cameras is accepted only while zamer is on, that is, after the
                    // post-open countdown has finished.
                    if (key[7] > 0) {
                        if (zamer) switchCamera();
                        key[7] = 0;
                    }

                    ttest(0, 0, unitSize, unitSize, 6);

                    // Film icon stops the preview and opens the browser at page 0.
                    if (key[6] > 0) {
                        mCamera.stopPreview();
                        startpage = 0;
                        refreshthumb(startpage);

                        regim = SEL;
                        initialized = true;
                        key[6] = 0;
                    }

                    ttest(0, viewHeight - unitSize, unitSize, viewHeight, 4);

                    // The == 1 tests act only while the finger is still down on the minus or plus
                    // button. Minus stops at 2 shots.
                    if (key[4] == 1) {

                        if (exposureCount > 2) {
                            exposureCount--;
                        }
                        refreshexp();
                        key[4] = 0;
                    }

                    ttest(viewWidth - unitSize, viewHeight - unitSize, viewWidth, viewHeight, 5);

                    // Plus stops at 9 shots and at the number of available steps.
                    if (key[5] == 1) {

                        if (exposureCount<9) {
                            exposureCount++;
                        }

                        if (exposureCount > exposureSteps) exposureCount = exposureSteps;
                        refreshexp();
                        key[5] = 0;
                    }



                // The tick strip between the minus and plus buttons.
                ttest(unitSize, viewHeight-unitSize, viewWidth - unitSize, viewHeight, 3);


                if (key[3] > 0)
                {
                    recoverPos1 = 0;
                    recoverPos2 = 0;
                    recoverPos3 = 0;
                    recoverPos4 = 0;

                    // Rounds the press to the nearest tick and shifts it by maxe. With step 62 and
                    // unit 216, x 1342 gives (1126 + 31) / 62 = 18, so 18 - 12 = 6. A marker whose
                    // value matches becomes current; otherwise the previous current marker is
                    // kept.
                    int offset = (int)((keyStartX[3] - unitSize + step/2)/step) - maxe;

                    for (int tq=1; tq<=exposureCount; tq++) {
                        if (exp[tq] == offset) currentMarker = tq;
                    }


                    // Writing the touched value back keeps the current marker matching as the
                    // finger moves, so a drag carries that marker along the scale. The value is
                    // also applied to the live preview.
                    exp[currentMarker] = (int)((keyStartX[3] - unitSize + step/2)/step) - maxe;

                    params = mCamera.getParameters();
                    params.setExposureCompensation(exp[currentMarker]);
                    mCamera.setParameters(params);

                    key[3] = 0;
                }

                // Everything except the right column and bottom row. A tap there focuses at the
                // press point.
                ttest(0, 0, canvasWidth - unitSize, canvasHeight - unitSize, 2);

                if (key[2] > 0) {
                    touchfocus(keyStartX[2], keyStartY[2]);
                    key[2] = 0;
                }

                ttest(canvasWidth - unitSize, canvasHeight - unitSize*2, canvasWidth, canvasHeight - unitSize, 1);

                // Shutter: it starts the bracket at the highest index, with wait 0, so the next
                // pass applies the first exposure.
                if (key[1] == 1) {
                    exposureIndex = exposureCount;
                    wait =  0;

                    key[1] = 0;
                }

            }
        }

    }


    int touchCount = 0;

    int focusModeIndex;
    int pictureSizeIndex;
    int whiteBalanceIndex;

    /**
     * Milliseconds to wait between chained shots in fotogr1 and fotogr; fotogr1 adds 500 to it
     * when it restarts the preview.
     */
    int delay = 1000;
    public int cid = 0;
    /**
     * Starts at 2, but the first onDraw pass sets it to 3.
     */
    int exposureCount = 2;


    boolean taken = false;

    boolean saving = false;

    int startpage = 0;
    int predpage = 0;

    boolean initialized = true;

    double step = 0;
    int satIndex = 1;
    int exposureIndex;
    /**
     * Time when the current exposure was applied; wait state 1 measures 500 ms from it.
     */
    Long stime = 9000000000000000000L;
    /**
     * Bracket state for the current shot: 0 means apply the exposure, 1 means wait for the
     * brightness to start changing or for 500 ms, 2 means wait for it to settle.
     */
    int wait = 0;

    int recoverPos1 = 0;
    int recoverPos2 = 0;
    int recoverPos3 = 0;
    int recoverPos4 = 0;

    boolean exposing = false;
    int process = 0;
    Paint paint2 = new Paint();
    Camera.PictureCallback rawCallback = new Camera.PictureCallback(){

        public void onPictureTaken(byte[] data, Camera camera)
        {
        }
    };


    /**
     * Values of regim, the screen onDraw draws. They are plain public ints, and the branches
     * compare against them.
     */
    public int CAM = 1;
    public int SEL = 2;
    public int PRO = 3;
    public int COL = 4;
    public int OPT = 5;

    public int regim = CAM;

    /**
     * Marks the focus point for the fading frame, sets a single 300-unit focus area around it with
     * weight 1000, switches to macro focus and starts autofocus. AutoFocusResetCallback then puts
     * the parameters back to auto.
     */
    public void touchfocus(int x, int y)
    {
        fstate = 20;

        focusX = x;
        focusY = y;

        if (mCamera != null) {
            mCamera.cancelAutoFocus();

            Rect focusRect = calculateFocusArea(x, y);

            params = mCamera.getParameters();
            if (params.getFocusMode() != "macro")
                params.setFocusMode("macro");

            // Focus areas are set only when the camera supports at least one.
            if (params.getMaxNumFocusAreas() > 0) {
                List focusAreas = new ArrayList();
                focusAreas.add(new Camera.Area(focusRect, 1000));

                params.setFocusAreas(focusAreas);
            }

            try {
                mCamera.cancelAutoFocus();
                mCamera.setParameters(params);
                mCamera.startPreview();
                mCamera.autoFocus(new AutoFocusResetCallback());

            } catch (Exception e) {

                e.printStackTrace();
            }



            return;
        }


    }


    /**
     * After autofocus completes, it sets focus mode back to auto and clears the focus areas. It
     * does this on the shared params field and pushes the result to the camera.
     */
    class AutoFocusResetCallback implements Camera.AutoFocusCallback {
        public void onAutoFocus(boolean success, Camera camera) {
            if (camera.getParameters().getFocusMode() != "auto") {
                params.setFocusMode("auto");
                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(null);
                }
                camera.setParameters(params);
                camera.startPreview();
            }
        }
    }


    /**
     * Same reset as AutoFocusResetCallback.
     */
    class AutoFocusResetCallbackAlt implements Camera.AutoFocusCallback
    {
        public void onAutoFocus(boolean success, Camera camera)
        {
            if (camera.getParameters().getFocusMode() != "auto")
            {
                params.setFocusMode("auto");

                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(null);
                }

                camera.setParameters(params);
                camera.startPreview();

                return;
            }
        }
    }



    /**
     * Fade counter for the focus frame: 20 after a focus request, and it counts down in CAM
     * passes.
     */
    int fstate = 0;

    int focusX = 0;
    int focusY = 0;


    // maps a view point to the camera's -1000..1000 focus coordinate space
    private Rect calculateFocusArea(float x, float y)
    {
        int left = clamp(Float.valueOf(x / getWidth() * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf(y / getHeight() * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Turns a centre coordinate into the rectangle's left or top edge while keeping it inside
     * -1000..1000. x 0 gives -150, x 900 gives 700 (area 700 to 1000), and x -900 gives -850 (area
     * -850 to -550).
     */
    private int clamp(int x, int areaSize)
    {
        int result;
        if (Math.abs(x) + areaSize/2 > 1000)
        {
            if (x > 0) {
                result = 1000 - areaSize;
            } else {
                result = -1000 + areaSize/2;
            }
        }
        else  {
            result = x - areaSize/2;
        }
        return result;
    }

    /**
     * Indexed 1 to 8, one entry per COL slider: the curve value and the dot colour.
     */
    int[] saturations = new int[10];
    int[] colors = new int[10];

    int thumbHeight;
    int thumbWidth;

    Bitmap scaledBitmap;



    /**
     * Only a successful load matters: it marks the ad as ready when isReady confirms it, and
     * show() then displays it. rloaded stays true once set.
     */
    class InterstitialAdListener implements InMobiInterstitial.InterstitialAdListener {


        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            if (ad.isReady()) {
                rloaded = true;
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad) {
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
        }

        @Override
        public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> params) {
        }
    }


    /**
     * Same handling as InterstitialAdListener.
     */
    class InterstitialAdListenerAlt implements InMobiInterstitial.InterstitialAdListener {

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            if (ad.isReady()) {
                rloaded = true;
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad) {
        }

        @Override
        public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> params) {
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
        }
    }



    /**
     * Index of the selected thumbnail. Starting at 50, outside the 0 to 7 grid, means nothing is
     * selected.
     */
    int selk = 50;
    /**
     * Enables brightness sampling in onPreviewFrame; camera reopens clear it and the CAM countdown
     * sets it again.
     */
    boolean zamer = true;

    int longDelay = 500;

    public CameraView(Context context) {
        super(context);
        cont = context;

        // Receives the surface callbacks that open the camera and size the preview.
        getHolder().addCallback(this);

        // A SurfaceView skips onDraw by default; this turns drawing on so the overlay and state
        // machine run.
        setWillNotDraw(false);
    }

    /**
     * Touch state per key slot, up to 32 slots. key holds 0, 1, 2 or 5 as set by push; keyStartX
     * and keyStartY hold the latest finger position in the zone; keyTime holds the press time for
     * the 150 ms tap test.
     */
    int[] key = new int[32];
    int[] keyStartX = new int[32];
    int[] keyStartY = new int[32];
    int[] keyDeltaX = new int[32];
    int[] keyDeltaY = new int[32];
    int[] keyPointer = new int[32];

    long[] keyTime = new long[32];

}
