/*
 * A shared switch that turns DebugLog output on or off for the whole process; getInstance ignores
 * its context and always returns the same instance.
 */
package com.galtenor.kxqp.log;

import android.content.Context;

import com.mibelor.zip.DebugLog;

public class LogSwitch {

    private static final LogSwitch INSTANCE = new LogSwitch();

    public static LogSwitch getInstance(Context context) {
        return INSTANCE;
    }

    public void openLog(Context context) {
        DebugLog.setEnabled(true);
    }

    public void closeLog(Context context) {
        DebugLog.setEnabled(false);
    }
}
