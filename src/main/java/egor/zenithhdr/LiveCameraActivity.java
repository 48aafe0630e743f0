/*
 * Shows a CameraView as the whole content and keeps the screen on. The back key moves cw.regim
 * along a fixed path: OPT and SEL go to CAM after startcamera, PRO goes to SEL after
 * refreshthumb(startpage), COL goes to SEL, and CAM calls show and then finishes. Either volume
 * key sets exposureIndex to exposureCount and zeroes wait.
 */
package egor.zenithhdr;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class LiveCameraActivity extends Activity {


    public CameraView cw;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        cw = new CameraView(this);
        setContentView(cw);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// запрет на отключение экрана

    }

    @Override
    public void onBackPressed() {
        if (cw.regim == cw.OPT) {

            cw.startcamera();
            cw.regim = cw.CAM;
        } else if (cw.regim == cw.CAM) {
            cw.show();
            finish();
        } else if (cw.regim == cw.SEL) {
            cw.startcamera();
            cw.regim = cw.CAM;
        } else if (cw.regim == cw.PRO) {
            cw.refreshthumb(cw.startpage);
            cw.regim = cw.SEL;
        } else if (cw.regim == cw.COL) {
            cw.regim = cw.SEL;
        }
    }

     @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
         // Starts true, so both volume keys are reported as consumed on press and release and the
         // system volume does not change; only other keys reach the default dispatch.
         boolean bRet = true;

        int ACTION = key.getAction();
        switch (key.getKeyCode()) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Acting only on key-down makes each press cause one change, not one for press and
                // one for release.
                if (ACTION == KeyEvent.ACTION_DOWN) {
                    cw.exposureIndex = cw.exposureCount;
                    cw.wait = 0;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (ACTION == KeyEvent.ACTION_DOWN) {
                    cw.exposureIndex = cw.exposureCount;
                    cw.wait = 0;
                }
                break;

            default:
                bRet = super.dispatchKeyEvent(key);
                break;
        }
        return bRet;
    }


}
