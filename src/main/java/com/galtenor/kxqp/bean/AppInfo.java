/*
 * Holds one downloaded APK's path, the number of its vuid folder as uid, and the package name read
 * from the APK itself. AppListManager builds one for each APK it finds.
 */
package com.galtenor.kxqp.bean;

/**
 * An app whose APK this app holds in its download folder.
 */
public class AppInfo {

    private final String apkPath;
    private final int uid;
    private final String packageName;
    private String status;

    public AppInfo(String apkPath, int uid, String packageName) {
        this.apkPath = apkPath;
        this.uid = uid;
        this.packageName = packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getStatus() {
        return status;
    }
}
