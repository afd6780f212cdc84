package com.mibelor.zip;

import android.util.Log;

/**
 * The debug log: writes to android's Log only while it is on (LogSwitch turns it on and off).
 */
public class DebugLog {

    /**
     * Volatile, so a switch made on one thread is seen by logging on others.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
