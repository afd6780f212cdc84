package com.galtenor.kxqp.demo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class SmsPermissionHelper {

    /**
     * Whether this app holds the SMS permission that its manifest declares.
     */
    public static boolean hasSmsPermission(Context context) {
        // Checks this process's own pid and uid, so the answer is about this app, never about a
        // caller.
        return context.checkPermission(Manifest.permission.READ_SMS, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
