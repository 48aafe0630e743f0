package adrt;

import android.content.Context;

/**
 * Stand-in for the log bridge of the IDE the app was written in, a host program that is not
 * here. It does nothing.
 */
public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
