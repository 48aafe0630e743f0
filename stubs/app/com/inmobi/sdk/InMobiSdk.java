package com.inmobi.sdk;

import android.content.Context;

/**
 * Stand-in for the InMobi ad SDK's entry point. There is no ad network here, so it only takes the
 * calls that the app makes.
 */
public class InMobiSdk {

    public enum LogLevel { DEBUG }

    public static void setLogLevel(LogLevel level) {
    }

    public static void init(Context context, String accountId) {
    }
}
