package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.galtenor.kxqp.bean.AppInfo;
import com.galtenor.kxqp.market.StorageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The apps whose APKs this app holds in its download folder, laid out as
 * download/&lt;vuid&gt;/&lt;folder&gt;/base.apk by FileContentProvider.
 */
public class AppListManager {

    private final Context context;

    private AppListManager(Context context) {
        // The application context is kept, so no activity is held by this object.
        this.context = context.getApplicationContext();
    }

    /**
     * It holds no state but the context, so each call gives a fresh one.
     */
    public static AppListManager getInstance(Context context) {
        return new AppListManager(context);
    }

    public String getAppsDir() {
        return StorageUtil.getBaseDir(context) + File.separator + StorageUtil.getAppDirName(context)
                + File.separator + "download";
    }

    /**
     * One AppInfo for each base.apk found, its uid the vuid folder and its package the APK's own.
     */
    public ArrayList<AppInfo> getAppList() {
        ArrayList<AppInfo> list = new ArrayList<>();
        File[] vuidDirs = new File(getAppsDir()).listFiles();
        if (vuidDirs == null) {
            return list;
        }
        for (File vuidDir : vuidDirs) {
            File[] appDirs = vuidDir.listFiles();
            // Plain files list as null, and a non-digit name could not be parsed as a vuid below.
            if (appDirs == null || !vuidDir.getName().matches("\\d+")) {
                continue;
            }
            for (File appDir : appDirs) {
                File apk = new File(appDir, "base.apk");
                // A missing or unparseable base.apk gives null, so that folder is skipped.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                if (info != null) {
                    list.add(new AppInfo(apk.getAbsolutePath(), Integer.parseInt(vuidDir.getName()), info.packageName));
                }
            }
        }
        return list;
    }
}
