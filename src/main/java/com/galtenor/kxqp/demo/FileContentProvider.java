/*
 * Copies APKs, split-APK sets, single files and zipped app data into per-vuid directories, and
 * packs a data or APK directory into a zip plus a permission JSON for the caller. Everything goes
 * through ContentProvider.call: the query, insert, update, delete and getType methods do nothing,
 * and each recognised method string is sent to one private handler. Incoming copies are first
 * written to a timestamped temporary file or directory and moved into place only after they
 * succeed (for APKs, after PackageManager confirms the package name), so a failed copy leaves the
 * earlier target in place. Results go back in Bundles keyed by string constants, with a null
 * package path meaning failure. After any recognised method, call sends the local broadcast
 * "assistant.action.finish.self".
 */
package com.galtenor.kxqp.demo;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibelor.io.stream.StreamCopyUtil;
import com.mibelor.zip.DebugLog;
import com.mibelor.zip.ZipUtils;
import com.galtenor.kxqp.bean.AppInfo;
import com.galtenor.kxqp.log.LogSwitch;
import com.galtenor.kxqp.market.StorageUtil;
import com.galtenor.kxqp.path.ApkPathUtils;
import com.galtenor.kxqp.thread.AsyncRunner;
import com.galtenor.kxqp.ui.AppListManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileContentProvider extends ContentProvider {

    /**
     * Matches a path ending in base0/base.apk. removeOldApk uses this pattern and the next one to
     * find which of the two base slots holds the APK to keep, so that it can clear the other one.
     */
    public static final Pattern base0Pattern = Pattern.compile("base0" + File.separator + "base.apk$");
    public static final Pattern base1Pattern = Pattern.compile("base1" + File.separator + "base.apk$");

    /**
     * Returns true with no setup because all state is built per call from the incoming Bundle.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, String.format("FileContentProvider/onCreate:thread(%s)", Thread.currentThread().getName()));
        return true;
    }

    /**
     * The provider serves no rows, and the next four overrides also do nothing, so all traffic has
     * to use call().
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds <baseDir>/<appDirName>/download/<vuid>/<pkg with ApkPathUtils' version suffix>,
     * without creating it. Callers use version 1 and 2 as two alternate slots for the same
     * package.
     */
    private File buildDownloadFile(int vuid, String pkg, int version) {
        Context context = getContext();
        String base = StorageUtil.getBaseDir(context);
        base += File.separator + StorageUtil.getAppDirName(context) + File.separator + "download" + File.separator
                + vuid + File.separator + ApkPathUtils.appendVersionSuffix(pkg, version);
        return new File(base);
    }

    /**
     * Same root as buildDownloadFile but ends in the plain package name. The mkdirs result is
     * ignored, so the returned File may not exist if creation failed.
     */
    private File ensurePackageDir(int vuid, String pkg) {
        Context context = getContext();
        String base = StorageUtil.getBaseDir(context);
        base += File.separator + StorageUtil.getAppDirName(context) + File.separator + "download" + File.separator
                + vuid + File.separator + pkg;
        File baseDir = new File(base);
        baseDir.mkdirs();
        return baseDir;
    }

    /**
     * Picks slot 1 unless slot 1 already exists as a directory, and then picks slot 2. Slot 2 is
     * returned even if it too already exists, so this alternates between slots only when slot 1 is
     * taken.
     */
    private File ensureDataAppsDir(int vuid, String pkg) {
        File dataAppsDir = buildDownloadFile(vuid, pkg, 1);
        if (dataAppsDir.exists() && dataAppsDir.isDirectory()) {
            dataAppsDir = buildDownloadFile(vuid, pkg, 2);
        }
        dataAppsDir.mkdirs();
        Log.d(TAG, "ensureDataAppsDir new: " + dataAppsDir.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The two-argument setExecutable exists from API 9; passing false for ownerOnly makes
            // the directory traversable by every user.
            dataAppsDir.setExecutable(true, false);
        }
        return dataAppsDir;
    }

    /**
     * Result codes used by handleCopyFile and copySingleFile: 1 copied or already identical, -1
     * negative vuid, -2 empty target path, -3 empty source path, -4 exception during the copy.
     */
    private Bundle createCopyResult(int fileResultCode) {
        Bundle callResult = new Bundle();
        callResult.putInt("extra.fp.result.file.copy", fileResultCode);
        return callResult;
    }

    /**
     * A null path tells the caller the operation failed; restoreAssistanceAppData, for one, skips
     * entries whose returned path is empty. The message is stored only when non-null.
     */
    private Bundle createPackageResult(String path, String appendMessage) {
        Bundle callResult = new Bundle();
        callResult.putString("extra.fp.result.packagepath", path);
        if (appendMessage != null) {
            callResult.putString("copy.file.fail.result", appendMessage);
        }
        return callResult;
    }

    /**
     * Public wrapper that takes its arguments in the reverse order of ensureDataAppsDir, so
     * calling it picks a slot and creates it.
     */
    public File getDataAppsDir(String pkg, int vuid) {
        return ensureDataAppsDir(vuid, pkg);
    }

    /**
     * Copies one arbitrary file to the caller-given target path, from either a descriptor or a
     * source path chosen by fileType. A missing vuid defaults to -1, which fails the check below.
     */
    private Bundle handleCopyFile(Bundle extras) {
        int vuid = extras.getInt("extra.fp.arg.vuid", -1);
        String md5 = extras.getString("extra.fp.arg.fd.md5");
        int fileType = extras.getInt("key_copy_file_type", 0);
        String fileSourcePath = extras.getString("key_copy_file_path", null);
        String targetFilePath = extras.getString("key_copy_target_file_path", null);
        Log.d(TAG, String.format("FileContentProvider/handleCopyFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFilePath));
        ParcelFileDescriptor fileDescriptor = extras.getParcelable("extra.fp.arg.fd");
        if (vuid < 0) {
            Log.d(TAG, String.format("FileContentProvider/handleCopyFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) vid(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFilePath, vuid));
            return createCopyResult(-1);
        }
        if (TextUtils.isEmpty(targetFilePath)) {
            Log.d(TAG, String.format("FileContentProvider/handleCopyFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFilePath, "targetFilePath is null"));
            return createCopyResult(-2);
        }
        File targetFile = new File(targetFilePath);
        // The copy is skipped only when the target is an existing regular file and a non-empty md5
        // equals its checksum. An absent or empty md5 always forces a fresh copy, even over an
        // identical file.
        if (!targetFile.exists() || !targetFile.isFile() || TextUtils.isEmpty(md5) || !TextUtils.equals(StorageUtil.getFileMd5(targetFile.getAbsolutePath()), md5)) {
            return copySingleFile(fileType, fileSourcePath, fileDescriptor, targetFile);
        } else {
            // Permissions are re-applied even when no copy happens, so a target left unreadable by
            // an earlier run becomes readable again.
            setAccessPermission(getContext(), targetFile);
            Log.d(TAG, String.format("FileContentProvider/handleCopyFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFilePath, "targetFilePath is exist"));
            return createCopyResult(1);
        }
    }

    /**
     * Writes to a temporary file beside the target and then renames it over the target. File types
     * 0 and 3 read from the descriptor; every other type copies from fileSourcePath.
     */
    private Bundle copySingleFile(int fileType, String fileSourcePath, ParcelFileDescriptor fileDescriptor, File targetFile) {
        // Parent directories are created only when the target itself is missing; an existing
        // target implies its parent already exists.
        if (!targetFile.exists()) {
            File parentFile = targetFile.getParentFile();
            if (!parentFile.exists()) {
                boolean parentRet = parentFile.mkdirs();
                Log.d(TAG, String.format("FileContentProvider/copySingleFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFile.getAbsolutePath(), "mk dirs result:" + parentRet));
            }
        }
        String tempFileName = targetFile.getName() + ".temp";
        // The temp name is the current millis prefixed to "<name>.temp", for example
        // "<millis>lib.so.temp" for target lib.so. Keeping it in the same directory means renameTo
        // moves within one filesystem.
        File tempFile = new File(targetFile.getParent(), System.currentTimeMillis() + tempFileName);
        try {
            FileUtils.touch(tempFile);
            if (fileType != 0 && fileType != 3) {
                if (TextUtils.isEmpty(fileSourcePath)) {
                    Log.d(TAG, String.format("FileContentProvider/copySingleFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFile.getAbsolutePath(), "srcFilePath is null"));
                    return createCopyResult(-3);
                } else {
                    FileUtils.copyFile(new File(fileSourcePath), tempFile);
                }
            } else {
                // A null descriptor throws NullPointerException here; the catch below turns it
                // into result -4.
                StreamCopyUtil.copyStreamToFile(new FileInputStream(fileDescriptor.getFileDescriptor()), tempFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, String.format("FileContentProvider/copySingleFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFile.getAbsolutePath(), "copy file fail e:" + e.getMessage()));
            return createCopyResult(-4);
        }
        // The old target is removed only after the new content has been fully written to the temp
        // file, so a failed copy never destroys it.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        tempFile.renameTo(targetFile);
        setAccessPermission(getContext(), targetFile);
        Log.d(TAG, String.format("FileContentProvider/copySingleFile:thread(%s) fileType(%s) srcFilePath(%s) targetFilePath(%s) message(%s)", Thread.currentThread().getName(), fileType, fileSourcePath, targetFile.getAbsolutePath(), "copy file success"));
        return createCopyResult(1);
    }

    /**
     * Installs an APK into download/<vuid>/<pkg>/base.apk, either as a single file or as a split
     * set that replaces the whole package directory. A negative vuid or an empty package name
     * fails before any directory is created.
     */
    private Bundle handleCopyPackage(Bundle extras) {
        int vuid = extras.getInt("extra.fp.arg.vuid", -1);
        String pkg = extras.getString("extra.fp.arg.packagename");
        String md5 = extras.getString("extra.fp.arg.fd.md5");
        boolean multiApk = extras.getBoolean("extra.fp.arg.fd.is.dir", false);
        int fileType = extras.getInt("key_copy_file_type", 0);
        String fileSourcePath = extras.getString("key_copy_file_path", null);
        Log.d(TAG, String.format("FileContentProvider/handleCopyPackage:thread(%s) fileType(%s) filePath(%s)", Thread.currentThread().getName(), fileType, fileSourcePath));
        String splitApkZipFilePath = extras.getString("extra.fp.arg.fd.apk.zip");
        ParcelFileDescriptor fileDescriptor = extras.getParcelable("extra.fp.arg.fd");
        if (vuid < 0 || TextUtils.isEmpty(pkg)) {
            Log.d(TAG, "handleCopyPackage: " + vuid + "\t" + pkg);
            // The vuid check wins over the package check: with vuid -1 and a null pkg the message
            // is "assistant:\tvuid:-1".
            return createPackageResult(null,
                    vuid < 0 ? "assistant:\tvuid:" + vuid : TextUtils.isEmpty(pkg) ? "assistant:\tpkg=null:" : null);
        } else {
            File dir = ensurePackageDir(vuid, pkg);
            File destApk = new File(dir, "base.apk");
            Log.d(TAG, "handleCopyPackage destApkFile: " + destApk.getAbsolutePath());
            // Same skip rule as handleCopyFile: only an existing regular base.apk whose checksum
            // equals a non-empty md5 is reused.
            if (!destApk.exists() || !destApk.isFile() || TextUtils.isEmpty(md5) || !TextUtils.equals(StorageUtil.getFileMd5(destApk.getAbsolutePath()), md5)) {
                if (!multiApk) {
                    return copySingleApk(pkg, fileType, fileSourcePath, fileDescriptor, dir, destApk);
                }
                return copySplitApks(extras, pkg, fileType, fileSourcePath, splitApkZipFilePath, dir);
            } else {
                // For a reused APK, checkApk still runs so the returned message carries its parsed
                // package name and version code after "already exist:".
                StringBuilder error = new StringBuilder();
                checkApk(getContext(), destApk, error);
                setAccessPermission(getContext(), destApk);
                Log.d(TAG, "handleCopyPackage: " + destApk.length());
                return createPackageResult(destApk.getAbsolutePath(), "already exist:" + error.toString());
            }
        }
    }

    /**
     * Builds the split set in a timestamped sibling of dir, for example download/<vuid>/<millis>.
     * It then requires at least one APK in it to declare pkg before dir is replaced. Types 0, 3
     * and 4 deliver a zip, and the other types deliver a directory of .apk files.
     */
    private Bundle copySplitApks(Bundle bundle, String pkg, int fileType, String fileSourcePath, String splitApkZipFilePath, File dir) {
        // Split apks are first collected in a timestamped sibling directory, then moved over dir
        File multiApkSrc = new File(dir.getParent(), String.valueOf(System.currentTimeMillis()));
        // Removes any plain file or empty directory already at the staging name, so that mkdirs
        // can create a fresh directory there.
        multiApkSrc.delete();
        multiApkSrc.mkdirs();
        boolean checkApkSuccess = false;
        File multiDir;
        String apkSubPath;
        if (fileType == 0 || fileType == 3 || fileType == 4) {
            File splitApkZipFile;
            if (splitApkZipFilePath == null) {
                Log.e(TAG, "handleCopyPackage: apkZip error");
                return createPackageResult(null, "apkZip is null");
            }
            try {
                Log.d(TAG, String.format("FileContentProvider/handleCopyPackage:thread(%s) tmpDir(%s) exist(%s)", Thread.currentThread().getName(), multiApkSrc.getAbsolutePath(), multiApkSrc.exists()));
                splitApkZipFile = new File(splitApkZipFilePath);
                // Permissions on the zip and its ancestors are widened first, so the readability
                // test below reflects the best access this process can get.
                setAccessPermission(getContext(), splitApkZipFile);
                Log.d(TAG, String.format("FileContentProvider/handleCopyPackage:thread(%s) splitApkZipFile(%s) exist(%s) r(%s) w(%s) e(%s)", Thread.currentThread().getName(), splitApkZipFile.getAbsolutePath(), splitApkZipFile.exists(), splitApkZipFile.canRead(), splitApkZipFile.canWrite(), splitApkZipFile.canExecute()));
                // If the zip path can be read directly it is unzipped from disk and then deleted.
                // Otherwise the caller must have put a descriptor for it in the Bundle.
                boolean externalStorageGranted = splitApkZipFile.canRead();
                Log.d(TAG, String.format("FileContentProvider/handleCopyPackage:thread(%s) externalStorageGranted(%s)", Thread.currentThread().getName(), externalStorageGranted));
                if (externalStorageGranted) {
                    ZipUtils.unzipFile(splitApkZipFilePath, multiApkSrc.getAbsolutePath());
                    new File(splitApkZipFilePath).delete();
                } else {
                    apkSubPath = multiApkSrc.getAbsolutePath();
                    ParcelFileDescriptor zipfileDescriptor = bundle.getParcelable("key_split_apk_zip_file_descriptor");
                    if (zipfileDescriptor == null) {
                        return createPackageResult(null, "apkZip not exist and zip file descriptor is null");
                    }
                    // AutoCloseInputStream closes the underlying descriptor when the stream is
                    // closed.
                    ParcelFileDescriptor.AutoCloseInputStream apkZipInputStream = new ParcelFileDescriptor.AutoCloseInputStream(zipfileDescriptor);
                    try {
                        ZipUtils.unzipStream(apkZipInputStream, multiApkSrc.getAbsolutePath());
                        zipfileDescriptor.close();
                    } catch (UnsupportedZipFeatureException t) {
                        t.printStackTrace();
                        File extraFile = new File(getContext().getExternalCacheDir() + File.separator + pkg + ".zip");
                        try {
                            // The stream reader has read part of the descriptor: copy it from its start.
                            apkZipInputStream.getChannel().position(0);
                            FileUtils.copyInputStreamToFile(new ParcelFileDescriptor.AutoCloseInputStream(zipfileDescriptor), extraFile);
                            ZipUtils.unzipFile(extraFile.getAbsolutePath(), multiApkSrc.getAbsolutePath());
                            zipfileDescriptor.close();
                        } finally {
                            extraFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return createPackageResult(null, "copy split apks fail:" + e.toString());
            }
            apkSubPath = multiApkSrc.getAbsolutePath();
        } else if (TextUtils.isEmpty(fileSourcePath)) {
            return createPackageResult(null, String.format("copy file fail:file path(%s) invalid", fileSourcePath));
        } else {
            // Collects the .apk files directly inside the source directory, maps each to a name in
            // the staging directory, and copies them in pairs by index.
            try {
                String sourcePath = multiApkSrc.getAbsolutePath();
                List<String> sourcePaths = buildSourcePathList(fileSourcePath);
                List<String> targets = new ArrayList<>();
                buildApkList(sourcePaths, targets, sourcePath);
                copyApkList(sourcePaths, targets);
                apkSubPath = multiApkSrc.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return createPackageResult(null, String.format("copy file fail:path(%s) error(%s)", fileSourcePath, e.toString()));
            }
        }
        multiDir = new File(apkSubPath);
        StringBuilder error = new StringBuilder();
        // checkApk walks the staged tree only to build a per-file summary. That summary is
        // returned as the error message if validation below fails.
        checkApk(getContext(), multiDir, error);
        File[] multiApkSrcSub = multiDir.listFiles();
        File toDir = multiApkSrc;
        if (multiApkSrcSub != null) {
            // Unwraps a zip that holds one top-level folder: if the staging directory has exactly
            // one entry and it is a directory, that folder's contents become the APK set.
            if (multiApkSrcSub.length == 1 && multiApkSrcSub[0].isDirectory()) {
                toDir = multiApkSrcSub[0];
                multiApkSrcSub = toDir.listFiles();
            }
            if (multiApkSrcSub != null) {
                PackageManager packageManager = getContext().getPackageManager();
                for (int i = 0; i < multiApkSrcSub.length; i++) {
                    File apk = multiApkSrcSub[i];
                    setCanReadOfFile(apk);
                    // Parsing stops after the first APK whose package name equals pkg; later files
                    // still get read access but are not parsed.
                    if (!checkApkSuccess) {
                        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                        if (info != null && TextUtils.equals(pkg, info.packageName)) {
                            checkApkSuccess = true;
                        }
                    }
                }
            }
        }
        // Replaces dir with the validated set. When toDir was a nested folder, the final delete
        // removes the now-empty wrapper; when toDir was the staging directory itself, the rename
        // has already moved it.
        if (checkApkSuccess) {
            StorageUtil.deleteRecursively(dir);
            toDir.renameTo(dir);
            StorageUtil.deleteRecursively(multiApkSrc);
            setAccessPermission(getContext(), dir);
            return createPackageResult(dir.getAbsolutePath(), "success");
        }
        // On failure only the staging directory is removed, so any earlier contents of dir stay as
        // they were.
        StorageUtil.deleteRecursively(multiApkSrc);
        Log.e(TAG, "handleCopyPackage: multi apk unvalid!!");
        return createPackageResult(null, "split apk is invalid:" + error.toString());
    }

    /**
     * Stages the APK at <parent of dir>/<millis>/<pkg>.apk; FileUtils.touch creates the
     * timestamped directory. Here only types 0 and 3 read the descriptor, so type 4 takes the path
     * branch, unlike in copySplitApks where it means a zip.
     */
    private Bundle copySingleApk(String pkg, int fileType, String fileSourcePath, ParcelFileDescriptor fileDescriptor, File dir, File destApk) {
        String name = pkg + ".apk";
        File singleApkSrc = new File(dir.getParent() + File.separator + System.currentTimeMillis() +
                File.separator + name);
        try {
            FileUtils.touch(singleApkSrc);
            if (fileType == 0 || fileType == 3) {
                StreamCopyUtil.copyStreamToFile(new FileInputStream(fileDescriptor.getFileDescriptor()), singleApkSrc);
            } else if (TextUtils.isEmpty(fileSourcePath)) {
                return createPackageResult(null, String.format("copy file fail:file path(%s) invalid", fileSourcePath));
            } else {
                FileUtils.copyFile(new File(fileSourcePath), singleApkSrc);
            }
        } catch (Exception e) {
            Log.e(TAG, "copy failed !", e);
            return createPackageResult(null, "copy file fail:" + e.toString());
        }

        // getPackageArchiveInfo returns null for a file it cannot parse as an APK. The existing
        // destApk is replaced only if parsing succeeds and the package name equals pkg.
        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(singleApkSrc.getAbsolutePath(), 0);
        if (info != null && TextUtils.equals(pkg, info.packageName)) {
            if (destApk.exists()) {
                destApk.delete();
            }
            singleApkSrc.renameTo(destApk);
            setAccessPermission(getContext(), destApk);
            return createPackageResult(destApk.getAbsolutePath(), String.format("success:file(%s)exist(%s)", destApk.getAbsolutePath(), destApk.exists()));
        } else {
            Log.e(TAG, "parse package failed !");
            // A null PackageInfo gives "packageInfo is null". A parsed APK of another package
            // gives the expected and actual names, for example "expected packageName is a.b,but
            // file is c.d".
            return createPackageResult(null, info == null ? "packageInfo is null" : !TextUtils.equals(pkg, info.packageName) ? String.format("expected packageName is %s,but file is %s", pkg, info.packageName) : null);
        }
    }

    /**
     * For a directory, every direct child (not deeper levels) is made world-readable, writable and
     * world-executable. Then the file and each ancestor are widened in the same way, up to but not
     * including the parent of getFilesDir(), the app's own data directory. A path outside that
     * tree is walked up to the root, and setters on directories this process does not own just
     * return false, as the log shows.
     */
    public static void setAccessPermission(Context context, File apkFile) {
        if (apkFile.isDirectory()) {
            File[] files = apkFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    Log.d(TAG, String.format("ApkUtil/setAccessPermission:thread(%s) file(%s) r(%s) w(%s) e(%s)", Thread.currentThread().getName(), file.getAbsolutePath(), file.setReadable(true, false), file.setWritable(true), file.setExecutable(true, false)));
                }
            }
        }
        File toDir = apkFile;
        while (toDir != null && !toDir.getAbsolutePath().equals(context.getFilesDir().getParent())) {
            Log.d(TAG, String.format("ApkUtil/setAccessPermission:thread(%s) file(%s) r(%s) w(%s) e(%s)", Thread.currentThread().getName(), toDir.getAbsolutePath(), toDir.setReadable(true, false), toDir.setWritable(true), toDir.setExecutable(true, false)));
            toDir = toDir.getParentFile();
        }
    }

    /**
     * Lists only the top level of the directory and keeps regular files ending in ".apk". A
     * missing or unreadable directory makes listFiles return null, which yields an empty list.
     */
    private static List<String> buildSourcePathList(String fileSourcePath) {
        File dir = new File(fileSourcePath);
        Log.d(TAG, String.format("FileContentProvider/buildSourcePathList:thread(%s) apk_path(%s) exist(%s) r(%s)", Thread.currentThread().getName(), dir.getAbsolutePath(), dir.exists(), dir.canRead()));
        File[] files = dir.listFiles();
        List<String> sources = new ArrayList<>();
        if (files != null) {
            for (File filePath : files) {
                Log.d(TAG, "buildSourcePathList filePath:" + filePath.getAbsolutePath());
                if (filePath.isFile() && filePath.getAbsolutePath().endsWith(".apk")) {
                    Log.d(TAG, "buildSourcePathList is split apk filePath:" + filePath.getAbsolutePath());
                    sources.add(filePath.getAbsolutePath());
                }
            }
        }
        return sources;
    }

    /**
     * Fills targets in step with sources. Any source ending in "base.apk", for example
     * ".../split_base.apk", maps to <targetPath>/base.apk, and every other .apk keeps its own file
     * name.
     */
    public static void buildApkList(List<String> sources, List<String> targets, String targetPath) {
        for (String source : sources) {
            if (source.endsWith("base.apk")) {
                targets.add(targetPath + File.separator + "base.apk");
            } else if (source.endsWith(".apk")) {
                String name = new File(source).getName();
                targets.add(targetPath + File.separator + name);
            }
        }
        Log.d(TAG, "buildApkList path: " + targetPath + " targets: " + targets + " sources:" + sources);
    }

    /**
     * Copies sources.get(i) to targets.get(i) for each i, so targets must be at least as long as
     * sources. FileUtils.copyFile creates missing parent directories, and the first IOException
     * stops the loop and reaches the caller.
     */
    public static boolean copyApkList(List<String> sources, List<String> targets) throws IOException {
        boolean success = true;
        for (int i = 0; i < sources.size(); i++) {
            String source = sources.get(i);
            String target = targets.get(i);
            File fromFile = new File(source);
            File toFile = new File(target);
            FileUtils.copyFile(fromFile, toFile);
        }
        return success;
    }

    /**
     * Walks the tree depth-first. It widens permissions on each regular file and appends either
     * "file(x)packageName(p)versionCode(v)||" or "file(x)packageInfo(null)||" to error. A null
     * file adds nothing.
     */
    private static void checkApk(Context context, File file, StringBuilder error) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File fileSub : files) {
                    checkApk(context, fileSub, error);
                }
            }
        } else {
            setAccessPermission(context, file);
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageInfo == null) {
                Log.d(TAG, String.format("PlatSdkHelper/checkApk:thread(%s) file(%s) packageInfo(%s)", Thread.currentThread().getName(), file.getAbsolutePath(), packageInfo));
                error.append(String.format("file(%s)packageInfo(%s)||", file.getName(), packageInfo));
            } else {
                Log.d(TAG, String.format("PlatSdkHelper/checkApk:thread(%s) file(%s) packageName(%s)", Thread.currentThread().getName(), file.getAbsolutePath(), packageInfo.packageName));
                error.append(String.format("file(%s)packageName(%s)versionCode(%s)||", file.getName(), packageInfo.packageName, packageInfo.versionCode));
            }
        }
    }

    /**
     * Makes the file world-readable and each existing ancestor traversable. It stops at the first
     * ancestor whose path is exactly "/", "/data", "/data/data", "/data/app" or "/data/user", as
     * the regex allows. For /data/user/0/p/a.apk it marks /data/user/0/p and /data/user/0, then
     * stops at /data/user.
     */
    private static void setCanReadOfFile(File file) {
        file.setReadable(true, false);
        File parent = file.getParentFile();
        while (parent!=null && parent.exists()){
            if (parent.getAbsolutePath().matches("/(data(/data|/app|/user)?)?")){
                break;
            } else {
                parent.setExecutable(true, false);
            }
            parent  = parent.getParentFile();
            if (parent == null){
                break;
            }
            Log.d(TAG, "setCanReadOfFile: "+parent.getAbsolutePath());
        }
    }

    private static final String TAG = "FileContentProvider";

    /**
     * The target directory comes from StorageUtil.getAppDataPath; vuid and package are checked
     * only inside restoreAppData.
     */
    private Bundle handleCopyAppData(Bundle data) {
        int vUid = data.getInt("extra.fp.arg.vuid", -1);
        String pkg = data.getString("extra.fp.arg.packagename");

        String path = StorageUtil.getAppDataPath(getContext(), vUid, pkg);
        return restoreAppData(data, path);
    }

    /**
     * Restores a zipped data directory into path. An existing directory is first renamed to path +
     * ".org"; it is deleted after a full success, or renamed back after any exception, so a failed
     * restore leaves the previous data in place.
     */
    private Bundle restoreAppData(Bundle data, final String path) {
        Log.d(TAG, String.format("FileContentProvider/handleCopyAppData:thread(%s)", Thread.currentThread().getName()));
        int vUid = data.getInt("extra.fp.arg.vuid", -1);
        String pkg = data.getString("extra.fp.arg.packagename");
        if (vUid < 0 || TextUtils.isEmpty(pkg)) {
            return createPackageResult(null, "packageName empty or vuid < 0");
        }
        File appData = new File(path);
        boolean existed = appData.exists() && appData.isDirectory();
        File origin = new File(path + ".org");
        if (existed) {
            appData.renameTo(origin);
        }
        File parent = appData.getParentFile();
        if (!parent.exists() || !parent.isDirectory()) {
            parent.mkdirs();
        }
        String datafile, permissionfile;
        try {
            int copyFileType = data.getInt("key_copy_file_type", 0);
            Log.d(TAG, String.format("PlatSdkHelper/copyDataFromAssistant:thread(%s) fileType(%s)", Thread.currentThread().getName(), copyFileType));
            permissionfile = null;
            datafile = null;
            // Types 0 and 4 take the zip and JSON paths from "datafile" and "permissionfile". Type
            // 3 takes two descriptors and copies them into fixed files under the external cache.
            // Any other type leaves both names null. These keys match what copyDataFromAssistant
            // returns.
            if (copyFileType != 0 && copyFileType != 4) {
                if (copyFileType == 3) {
                    ParcelFileDescriptor tempZipfd = data.getParcelable("key_copy_file_fd");
                    ParcelFileDescriptor tempPermissionZipfd = data.getParcelable("key_copy_permission_file_fd");
                    datafile = getContext().getExternalCacheDir() + File.separator + "copyToAssistant" + File.separator + "temp_data_from_assistant.zip";
                    permissionfile = getContext().getExternalCacheDir() + File.separator + "copyToAssistant" + File.separator + "temp_data_permission_from_assistant.json";
                    File datafileF = new File(datafile);
                    File permissionfileF = new File(permissionfile);
                    try {
                        FileUtils.touch(datafileF);
                        FileUtils.touch(permissionfileF);
                        StreamCopyUtil.copyStreamToFile(new FileInputStream(tempZipfd.getFileDescriptor()), datafileF);
                        StreamCopyUtil.copyStreamToFile(new FileInputStream(tempPermissionZipfd.getFileDescriptor()), permissionfileF);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "PlatSdkHelper/copyDataFromAssistant:" + e.toString());
                        // Rethrowing sends the failure to the outer catch so the backup is
                        // restored.
                        throw e;
                    }
                }
            } else {
                datafile = data.getString("datafile");
                permissionfile = data.getString("permissionfile");
            }
            ZipUtils.unzipFile(datafile, appData.getAbsolutePath());

            String permissionJson = StorageUtil.readFile(permissionfile);
            Log.d(TAG, "handleCopyAppData: orgin " + StorageUtil.collectPermissions(appData));
            // The permission file must hold a JSON array; a malformed one throws JSONException and
            // triggers the rollback.
            StorageUtil.applyPermissions(appData, new JSONArray(permissionJson));

            if (existed) {
                StorageUtil.deleteRecursively(origin);
            }
            Log.d(TAG, "handleCopyAppData: " + datafile + "\t" + permissionfile);
            // Both source files are deleted after a success, including caller-supplied paths for
            // types 0 and 4.
            deleteFile(new File(datafile));
            deleteFile(new File(permissionfile));
        } catch (Exception e) {
            // Removes the partly unzipped directory before putting the backup back in its place.
            StorageUtil.deleteRecursively(appData);
            if (existed) {
                origin.renameTo(appData);
            }
            Log.e(TAG, "copy failed !", e);
            return createPackageResult(null, e.toString());
        }
        return createPackageResult(path, "success");
    }

    /**
     * Sends the method string to one handler and then broadcasts the finish action, even when the
     * handler returned null (removeOldApk and clearAppData do). An unrecognised method goes to
     * ContentProvider.call without a broadcast. "test.connect" answers with package path "test" as
     * a reachability check.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        DebugLog.log(TAG, String.format("FileContentProvider/call:thread(%s) method(%s)", Thread.currentThread().getName(), method));
        Bundle callResult = new Bundle();
        if (TextUtils.equals(method, "method.fp.copypackage")) {
            callResult = handleCopyPackage(extras);
        } else if (TextUtils.equals(method, "method.fp.copyappdata")) {
            callResult = handleCopyAppData(extras);
        } else if (TextUtils.equals(method, "copy_external_data_to_assistant")) {
            callResult = handleCopyExternalDataToAssistant(extras);
        } else if (TextUtils.equals(method, "method.fp.requestappdata")) {
            callResult = handleRequestAppData(extras);
        } else if (TextUtils.equals(method, "copy_external_data_from_assistant")) {
            callResult = copyExternalDataFromAssistant(extras);
        } else if (TextUtils.equals(method, "clear_data")) {
            callResult = clearAppData(extras);
        } else if (TextUtils.equals(method, "restore_assistance_app_data")) {
            callResult = restoreAssistanceAppData();
        } else if (TextUtils.equals(method, "test.connect")) {
            Log.d(TAG, "test");
            callResult.putAll(createPackageResult("test", null));
        } else if (TextUtils.equals(method, "method_remove_old_apk")) {
            callResult = removeOldApk(extras);
        } else if (TextUtils.equals(method, "method.sms.permission")) {
            callResult.putBoolean("method.sms.permission", SmsPermissionHelper.hasSmsPermission(getContext()));
        } else if (TextUtils.equals(method, "method_copy_apk_from_assist_to_main")) {
            callResult = handleCopyApkToMain(extras);
        } else if (TextUtils.equals(method, "method_clear_game_data")) {
            callResult = clearGameData(extras);
        } else if (TextUtils.equals(method, "check_app_data_lib_exist")) {
            callResult = checkAppDataLibExist(arg);
        } else if (TextUtils.equals(method, "method_open_or_close_debug_log_from_main_page")) {
            callResult = openOrCloseDebugLog(extras);
        } else if(TextUtils.equals(method, "method.fp.copy.file.to.assistance")){
            callResult = handleCopyFile(extras);
        }else{
            return super.call(method, arg, extras);
        }
        Intent intent = new Intent("assistant.action.finish.self");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return callResult;
    }

    /**
     * Same restore as handleCopyAppData, but the target is the package's external data path.
     */
    private Bundle handleCopyExternalDataToAssistant(Bundle data) {
        int vUid = data.getInt("extra.fp.arg.vuid", -1);
        String pkg = data.getString("extra.fp.arg.packagename");

        String path = StorageUtil.getExternalDataPath(getContext(), vUid, pkg);
        return restoreAppData(data, path);
    }

    /**
     * The package name arrives in arg, not in extras. result_code is 1 if
     * <dataRoot>/gameplugins/<pkg>/lib exists and 0 otherwise.
     */
    private Bundle checkAppDataLibExist(String packageName) {
        Log.d(TAG, String.format("FileContentProvider/checkAppDataLibExist:thread(%s) packageName(%s)",
                Thread.currentThread().getName(), packageName));
        Bundle bundle = new Bundle();
        bundle.putInt("result_code", 1);
        String pluginPathName = StorageUtil.getDataRoot(getContext()) + "/gameplugins/" + packageName;
        String libPath = pluginPathName + "/lib";
        File libFile = new File(libPath);
        if (!libFile.exists()) {
            bundle.putInt("result_code", 0);
        }
        return bundle;
    }

    /**
     * Replies true at once; the switch runs later on AsyncRunner, so the reply does not report
     * whether it took effect. A missing key defaults to false and closes the log.
     */
    private Bundle openOrCloseDebugLog(Bundle extras) {
        final boolean logOpen = extras.getBoolean("open_or_close_log_from_main_page_key", false);
        Log.d(TAG, String.format("FileContentProvider/openLogger:thread(%s) ", Thread.currentThread().getName()) + " logOpen:" + logOpen);
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (logOpen) {
                    LogSwitch.getInstance(getContext()).openLog(getContext());
                } else {
                    LogSwitch.getInstance(getContext()).closeLog(getContext());
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", true);
        return bundle;
    }

    /**
     * Given the path of the APK to keep, clears the other copies of the package. Those can sit in
     * base0 or base1 under download/<vuid>/<pkg>, or in the two versioned slots from
     * buildDownloadFile. An empty path removes all of them. The return value is always null.
     */
    private Bundle removeOldApk(Bundle extras) {
        String pkgName = extras.getString("extra.del.arg.packagename");
        String apkPath = extras.getString("extra.del.arg.path");
        int vuid = extras.getInt("extra.fp.arg.vuid", -1);
        Log.d(TAG, "removeOldApk pkgName: " + pkgName + " vuid: " + vuid);
        File dir = ensurePackageDir(vuid, pkgName);
        dir.mkdirs();
        String path = dir.getAbsolutePath();
        Log.d(TAG, "removeOldApk path: " + path);
        Log.d(TAG, "removeOldApk apkPath: [" + apkPath + "]");
        if (!TextUtils.isEmpty(apkPath)) {
            String append = null;
            File destDir = null, dirAppend = null;
            // For apkPath ".../pkg/base0/base.apk", append is ".../pkg/base1". Its parent is the
            // package directory, whose children are then deleted unless their path is a substring
            // of apkPath: base0 survives, while base1 and a loose ".../pkg/base.apk" are deleted.
            if (base0Pattern.matcher(apkPath).find()) {
                append = path + "/base1";
            } else if (base1Pattern.matcher(apkPath).find()) {
                append = path + "/base0";
            } else if (ApkPathUtils.matchesBasePath(apkPath, pkgName, 1)) {
                append = path + "/base0";
                if (!new File(append).exists()) {
                    append = path + "/base1";
                } else if (new File(path + "/base1").exists()) {
                    dirAppend = new File(path + "/base1");
                }
                destDir = buildDownloadFile(vuid, pkgName, 2);
            } else if (ApkPathUtils.matchesBasePath(apkPath, pkgName, 2)) {
                append = path + "/base0";
                if (!new File(append).exists()) {
                    append = path + "/base1";
                } else if (new File(path + "/base1").exists()) {
                    dirAppend = new File(path + "/base1");
                }
                destDir = buildDownloadFile(vuid, pkgName, 1);
            }
            Log.d(TAG, "removeOldApk append: " + append);
            if (!TextUtils.isEmpty(append)) {
                File appendFile = new File(append);
                Log.d(TAG, "removeOldApk append exists: " + appendFile.exists());
                if (appendFile.exists()) {
                    File appendDir = appendFile.getParentFile();
                    File[] files = appendDir.listFiles();
                    Log.d(TAG, "removeOldApk clearOldApk: " + files);
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            // The keep test is a substring match, so a directory that contains
                            // apkPath is kept whole.
                            if (!apkPath.contains(file.getAbsolutePath())) {
                                deleteFile(file);
                            }
                        }
                    }
                }
            }

            if (destDir != null) {
                deleteFileExcept(destDir, apkPath);
            }

            if (dirAppend != null) {
                deleteFileExcept(dirAppend, apkPath);
            }

        } else {
            Log.d(TAG, "removeOldApk clearAllB64 ");
            deleteFile(dir);
            deleteFile(buildDownloadFile(vuid, pkgName, 1));
            deleteFile(buildDownloadFile(vuid, pkgName, 2));
        }
        return null;
    }


    /**
     * Deletes depth-first, children before their directory, because File.delete cannot remove a
     * non-empty directory. A missing file is ignored, and delete results are not checked.
     */
    public static void deleteFile(File file) {
        Log.d(TAG, String.format("FileContentProvider/deleteFile:thread(%s) file(%s)", Thread.currentThread().getName(), file.getAbsolutePath()));
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteFile(child);
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Any file or directory whose absolute path is a substring of excludePath is skipped along
     * with everything under it. An ancestor of the excluded file therefore keeps all its contents,
     * while unrelated siblings are deleted recursively. An empty excludePath deletes everything.
     */
    public static void deleteFileExcept(File file, String excludePath) {
        Log.d(TAG, String.format("FileContentProvider/deleteFile:thread(%s) getAbsolutePath(%s), excludePath(%s)", Thread.currentThread().getName(), file.getAbsolutePath(), excludePath));
        String path = file.getAbsolutePath();
        if (!TextUtils.isEmpty(excludePath) && excludePath.contains(path)) {
            return;
        }

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteFileExcept(child, excludePath);
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Re-copies the APK of every app in AppListManager through handleCopyPackage. It opens each
     * APK read-only and passes its own md5, so an identical existing copy is kept. The result is a
     * JSON array string under "data" with path, uid, pkg and standby, where standby is true unless
     * the status is "5". An empty or null list gives "[]".
     */
    private Bundle restoreAssistanceAppData() {
        ArrayList<AppInfo> list = AppListManager.getInstance(getContext()).getAppList();
        Bundle bundle;
        JSONArray jsonArray = new JSONArray();
        if (list != null) {
            for (AppInfo info : list) {
                ParcelFileDescriptor fd = null;
                try {
                    Log.d(TAG, "restoreAssistanceAppData: " + info + "\t" + info.getApkPath());
                    fd = ParcelFileDescriptor.open(new File(info.getApkPath()), ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (Exception e) {
                    Log.e(TAG, "IO error", e);
                    // An app whose APK cannot be opened is left out of the result, and the loop
                    // moves on to the next app.
                    continue;
                }
                bundle = new Bundle();
                bundle.putInt("extra.fp.arg.vuid", info.getUid());
                bundle.putString("extra.fp.arg.packagename", info.getPackageName());
                bundle.putParcelable("extra.fp.arg.fd", fd);
                bundle.putString("extra.fp.arg.fd.md5", StorageUtil.getFileMd5(info.getApkPath()));
                bundle = handleCopyPackage(bundle);
                // The descriptor can be closed here because handleCopyPackage reads it completely
                // before returning.
                IOUtils.closeQuietly(fd);
                if (bundle == null || TextUtils.isEmpty(bundle.getString("extra.fp.result.packagepath"))) {
                    Log.e(TAG, "restoreAssistanceAppData: " + info);
                    continue;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("path", bundle.getString("extra.fp.result.packagepath"));
                    json.put("uid", info.getUid());
                    json.put("pkg", info.getPackageName());
                    json.put("standby", !TextUtils.equals(info.getStatus(), "5"));
                    jsonArray.put(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        bundle = new Bundle();
        bundle.putString("data", jsonArray.toString());
        return bundle;
    }

    /**
     * With extras, the data directory is deleted only if both <externalData>.zip and
     * <externalData>/.permission.json exist; those two are then deleted either way. Without
     * extras, every listed app's APK and the whole apps directory are deleted.
     */
    private Bundle clearAppData(Bundle extras) {
        Log.d(TAG, String.format("FileContentProvider/clearAppData:thread(%s)", Thread.currentThread().getName()));
        if (extras != null) {
            int vuid = extras.getInt("extra.fp.arg.vuid", -1);
            String pkg = extras.getString("extra.fp.arg.packagename");
            String res = StorageUtil.getAppDataPath(getContext(), vuid, pkg);
            final File appData = new File(res);
            String zipBase = StorageUtil.getExternalDataPath(getContext(), vuid, pkg);
            File zipFile = new File(zipBase + ".zip");
            File permissionFile = new File(zipBase, ".permission.json");
            if (zipFile.exists() && zipFile.isFile() && permissionFile.exists() && permissionFile.isFile()) {
                StorageUtil.deleteRecursively(appData);
            }
            zipFile.delete();
            permissionFile.delete();
        } else {
            AppListManager manager = AppListManager.getInstance(getContext());
            ArrayList<AppInfo> list = manager.getAppList();
            for (AppInfo app : list) {
                File apk = new File(app.getApkPath());
                if (apk.exists()) {
                    StorageUtil.deleteRecursively(apk);
                }
            }

            File appsDir = new File(manager.getAppsDir());
            StorageUtil.deleteRecursively(appsDir);
            Log.d(TAG, "clearAppData: " + appsDir.exists());
        }
        return null;
    }

    /**
     * Packs the package's internal data directory for the caller, using the same steps as the
     * external variant below.
     */
    private Bundle handleRequestAppData(Bundle data) {

        Log.d(TAG, String.format("FileContentProvider/handleRequestAppData:thread(%s)", Thread.currentThread().getName()));
        int vUid = data.getInt("extra.fp.arg.vuid", -1);
        String pkg = data.getString("extra.fp.arg.packagename");
        return requestAppData(getContext(), vUid, pkg);
    }

    private Bundle requestAppData(Context context, int vUid, String pkg) {

        String dataDir = StorageUtil.getAppDataPath(context, vUid, pkg);

        return copyDataFromAssistant(context, vUid, pkg, dataDir);
    }

    private Bundle copyExternalDataFromAssistant(Bundle data) {
        Log.d(TAG, String.format("FileContentProvider/copyExternalDataFromAssistant:thread(%s)", Thread.currentThread().getName()));
        int vUid = data.getInt("extra.fp.arg.vuid", -1);
        String pkg = data.getString("extra.fp.arg.packagename");
        return copyDataFromAssistant(getContext(), vUid, pkg, StorageUtil.getExternalDataPath(getContext(), vUid, pkg));
    }

    /**
     * Packs dataBase as <externalData>_<millis>.zip and writes its permissions to .permission.json
     * inside a directory of that same base name. From API 30 (R) it returns read-only descriptors
     * with type 3; below that it returns only paths with type 4. restoreAppData reads either form.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bundle copyDataFromAssistant(Context context, int vUid, String pkg, String dataBase) {
        Log.d(TAG, String.format("FileContentProvider/copyDataFromAssistant:thread(%s)", Thread.currentThread().getName()));
        boolean success = false;
        Bundle bundle = new Bundle();
        long time = System.currentTimeMillis();
        File dataDirFile = new File(dataBase);
        boolean srcDirExist = dataDirFile.exists() && dataDirFile.isDirectory();
        // A missing source directory returns a null path with the log text as the message.
        if (!srcDirExist) {
            String message = String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataDirFile(%s) exist(%s)", Thread.currentThread().getName(), dataDirFile.getAbsolutePath(), dataDirFile.exists());
            Log.d(TAG, message);
            return createPackageResult(null, message);
        } else {
            String zipBase = StorageUtil.getExternalDataPath(context, vUid, pkg) + "_" + System.currentTimeMillis();
            File dataZipFile = new File(zipBase + ".zip");
            File permissionZipFile = new File(zipBase, ".permission.json");
            success = dataDirFile.exists();
            if (success) {
                if (dataZipFile.exists()) {
                    dataZipFile.delete();
                }
                if (permissionZipFile.exists()) {
                    permissionZipFile.delete();
                }

                dataZipFile.setReadable(true, false);
                permissionZipFile.setReadable(true, false);

                // Permissions are collected from the live directory before zipping, so the JSON
                // describes the files that go into the archive.
                String content = StorageUtil.collectPermissions(dataDirFile).toString();
                StorageUtil.writeFile(permissionZipFile.getAbsolutePath(), content);

                try {
                    ZipUtils.zip(dataBase, dataZipFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    dataZipFile.delete();
                }
            }
            Log.d(TAG, "copyDataFromAssistant: " + (System.currentTimeMillis() - time));
            if (dataZipFile.exists() && dataZipFile.isFile()) {
                int fileType = 3;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    fileType = 4;
                }

                if (fileType == 3) {
                    ParcelFileDescriptor dataZipfd = null, permissionZipfd = null;
                    try {
                        dataZipfd = ParcelFileDescriptor.open(dataZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        permissionZipfd = ParcelFileDescriptor.open(permissionZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, String.format("FileContentProvider/copyDataFromAssistant:thread(%s)", Thread.currentThread().getName()));
                        e.printStackTrace();
                        return createPackageResult(null, e.toString());
                    }
                    bundle.putInt("key_copy_file_type", 3);
                    bundle.putParcelable("key_copy_file_fd", dataZipfd);
                    bundle.putParcelable("key_copy_permission_file_fd", permissionZipfd);
                } else {
                    bundle.putInt("key_copy_file_type", 4);
                }
                bundle.putString("datafile", dataZipFile.getAbsolutePath());
                bundle.putString("permissionfile", permissionZipFile.getAbsolutePath());
                DebugLog.log(TAG, String.format("FileContentProvider/copyDataFromAssistant:thread(%s) finish", Thread.currentThread().getName()));
                return bundle;
            } else {
                String message = String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataZipFile(%s) exist(%s)", Thread.currentThread().getName(), dataZipFile.getAbsolutePath(), dataZipFile.exists());
                Log.d(TAG, message);
                return createPackageResult(null, message);
            }
        }
    }

    /**
     * srcPath may name a file or a directory; copyApkFromAssistant handles both.
     */
    private Bundle handleCopyApkToMain(Bundle extras) {
        Log.d(TAG, String.format("FileContentProvider/handleCopyApkFromAssistant:thread(%s) extras(%s)", Thread.currentThread().getName(), extras));
        int vUid = extras.getInt("extra.fp.arg.vuid", -1);
        String pkg = extras.getString("extra.fp.arg.packagename");
        String srcPath = extras.getString("copy_arg_copy_apk_assist_to_main_path_src");
        return copyApkFromAssistant(getContext(), vUid, pkg, srcPath);
    }

    /**
     * Clears a game's data directory except the "lib" and "PluginInfo" entries. It always reports
     * true, including for an empty package name or a missing directory.
     */
    private Bundle clearGameData(Bundle data) {
        String pkgName = data.getString("clear_arg_game_pkg");
        File gameDir = null;
        if (!TextUtils.isEmpty(pkgName)) {
            gameDir = new File(StorageUtil.getGameDataRoot(getContext()) + File.separator + pkgName);
            if (gameDir.exists() && gameDir.isDirectory()) {
                // Keep native libraries and plugin info, clear everything else
                File files[] = gameDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        if (TextUtils.equals(name, "lib") || TextUtils.equals(name, "PluginInfo")) {
                            return false;
                        }
                        return true;
                    }
                });
                for (File file : files) {
                    StorageUtil.deleteRecursively(file);
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", true);
        return bundle;
    }

    /**
     * Zips the directory holding the APKs, using srcPath's parent when srcPath is a file, so the
     * whole containing directory is sent. From API R it returns descriptors with type 3, below
     * that paths with type 4.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bundle copyApkFromAssistant(Context context, int vUid, String pkg, String srcPath) {
        Bundle bundle = new Bundle();

        String srcCopyParentPath = srcPath;
        Log.d(TAG, "copyApkFromAssistant: src:" + srcCopyParentPath + " pkg:" + pkg);
        long time = System.currentTimeMillis();
        File dataDirFile = new File(srcCopyParentPath);
        Log.d(TAG, String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataDirFile(%s) exist(%s) r(%s)", Thread.currentThread().getName(), dataDirFile.getAbsolutePath(), dataDirFile.exists(), dataDirFile.canRead()));

        if (dataDirFile.isFile()) {
            srcCopyParentPath = dataDirFile.getParent();
            dataDirFile = new File(srcCopyParentPath);
        }
        boolean srcDirExist = dataDirFile.exists() && dataDirFile.isDirectory();
        if (srcDirExist) {
            String dstPathBackParent = StorageUtil.getApkBackupPath(context, vUid, pkg);
            // The zip name is "copy_apk.zip" appended directly to the backup path string, while
            // the JSON goes inside a directory at that path; for a backup path ".../bak" these are
            // ".../bakcopy_apk.zip" and ".../bak/.permission_copy_apk.json".
            File dataZipFile = new File(dstPathBackParent + "copy_apk.zip");
            File permissionZipFile = new File(dstPathBackParent, ".permission_copy_apk.json");

            boolean success = dataDirFile.exists();
            if (success) {
                if (dataZipFile.exists()) {
                    dataZipFile.delete();
                }
                if (permissionZipFile.exists()) {
                    permissionZipFile.delete();
                }

                dataZipFile.setReadable(true, false);
                permissionZipFile.setReadable(true, false);

                // Passes ".apk" to collectPermissions, so the JSON is built with that filter.
                String content = StorageUtil.collectPermissions(dataDirFile, ".apk").toString();
                StorageUtil.writeFile(permissionZipFile.getAbsolutePath(), content);

                try {
                    ZipUtils.zip(srcCopyParentPath, dataZipFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.d(TAG, "copyApkFromAssistant: e:" + e.getMessage());
                    e.printStackTrace();
                    dataZipFile.delete();
                }
            }
            // A zip that failed was deleted above, so reaching this branch means a complete
            // archive exists to hand over.
            if (dataZipFile.exists() && dataZipFile.isFile()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    bundle.putInt("key_copy_file_type", 4);
                } else {
                    ParcelFileDescriptor dataZipfd = null;
                    ParcelFileDescriptor permissionZipfd = null;
                    try {
                        dataZipfd = ParcelFileDescriptor.open(dataZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        permissionZipfd = ParcelFileDescriptor.open(permissionZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, String.format("FileContentProvider/copyApkFromAssistant:thread(%s)", Thread.currentThread().getName()));
                        e.printStackTrace();
                        return createPackageResult(null, e.toString());
                    }

                    bundle.putInt("key_copy_file_type", 3);
                    bundle.putParcelable("key_copy_file_fd", dataZipfd);
                    bundle.putParcelable("key_copy_permission_file_fd", permissionZipfd);
                }
                // The zip path is returned under its own key, unlike "datafile" in
                // copyDataFromAssistant, so callers read it from
                // copy_arg_copy_apk_assist_to_main_path_dest.
                bundle.putString("copy_arg_copy_apk_assist_to_main_path_dest", dataZipFile.getAbsolutePath());
                bundle.putString("permissionfile", permissionZipFile.getAbsolutePath());
                Log.d(TAG, String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataZipFile(%s)", Thread.currentThread().getName(), dataZipFile.getAbsolutePath()));
                return bundle;
            } else {
                String message = String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataZipFile(%s) exist(%s)", Thread.currentThread().getName(), dataZipFile.getAbsolutePath(), dataZipFile.exists());
                Log.d(TAG, message);
                return createPackageResult(null, message);
            }
        } else {
            String message = String.format("FileContentProvider/copyApkFromAssistant:thread(%s) dataDirFile(%s) exist(%s)", Thread.currentThread().getName(), dataDirFile.getAbsolutePath(), dataDirFile.exists());
            Log.d(TAG, message);
            return createPackageResult(null, message);
        }
    }
}
