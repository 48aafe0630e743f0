package egor.zenithhdr;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

/** What a user does to the running app: taps and drags on the screen, keys on the activity. */
class User {

    /** Draws n frames. */
    static void frames(CameraView view, int n) {
        for (int i = 0; i < n; i++) {
            Launch.frame(view);
        }
    }

    static void touch(CameraView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Keeps the finger down until 150 ms of wall time have passed since the press. The app counts
     * a release within 150 ms as a quick tap; on a phone, a button that loads or saves frames holds
     * the screen that long, and the small test frames don't, so each release here is the same on
     * any machine.
     */
    static void hold(long pressed) {
        while (System.currentTimeMillis() - pressed < 150) {
            Thread.onSpinWait();
        }
    }

    /** A tap: down, a frame drawn, up after a hold, then a frame that sees the release. */
    static void tap(CameraView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        long pressed = System.currentTimeMillis();
        Launch.frame(view);
        hold(pressed);
        touch(view, MotionEvent.ACTION_UP, x, y);
        Launch.frame(view);
    }

    /** A drag: down at x, y, a frame, a move by dx, dy (each under 20 px), a frame, up after a hold. */
    static void drag(CameraView view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        long pressed = System.currentTimeMillis();
        Launch.frame(view);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        Launch.frame(view);
        hold(pressed);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        Launch.frame(view);
    }

    /** A key pressed and released on the activity. */
    static void key(LiveCameraActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
