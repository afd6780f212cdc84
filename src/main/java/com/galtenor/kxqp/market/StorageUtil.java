package com.galtenor.kxqp.market;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Set;

/**
 * The folders that the provider reads and writes, all under the app's data folder
 * (getFilesDir().getParent()), and the file helpers that it calls.
 */
public class StorageUtil {

    private static final String TAG = "StorageUtil";

    /** The download folder is &lt;base&gt;/&lt;appDirName&gt;/download/&lt;vuid&gt;/&lt;pkg&gt;. */
    public static String getBaseDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getAppDirName(Context context) {
        return context.getPackageName();
    }

    /** The root of the apps' data, beside the files folder. */
    public static String getDataRoot(Context context) {
        // This lies beside files, not under it as getBaseDir does.
        return context.getFilesDir().getParent() + File.separator + "virtual";
    }

    public static String getGameDataRoot(Context context) {
        return getDataRoot(context) + File.separator + "gameplugins";
    }

    public static String getAppDataPath(Context context, int vuid, String pkg) {
        return getDataRoot(context) + File.separator + "data" + File.separator + vuid + File.separator + pkg;
    }

    /** An app's external data folder; its parent is made, as the data zip is written beside it. */
    public static String getExternalDataPath(Context context, int vuid, String pkg) {
        File dir = new File(getDataRoot(context) + File.separator + "external" + File.separator + vuid, pkg);
        // Only the parent is made; the app's folder itself may still be missing.
        dir.getParentFile().mkdirs();
        return dir.getAbsolutePath();
    }

    /** A made folder, ending in a separator: file names are appended to it directly. */
    public static String getApkBackupPath(Context context, int vuid, String pkg) {
        File dir = new File(getDataRoot(context) + File.separator + "backup" + File.separator + vuid, pkg);
        dir.mkdirs();
        // Example: ".../backup/0/com.a/" + "copy_apk.zip".
        return dir.getAbsolutePath() + File.separator;
    }

    /** The file's MD5 as lowercase hex, or null when it can't be read. */
    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two digits per byte, so 16 digest bytes give 32 characters, with leading zeros
                // kept.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "getFileMd5: " + path, e);
            return null;
        }
    }

    public static String readFile(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    /** Writes the content, making the file's folders; a failure is logged. */
    public static void writeFile(String path, String content) {
        try {
            FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "writeFile: " + path, e);
        }
    }

    public static void deleteRecursively(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static JSONArray collectPermissions(File dir) {
        return collectPermissions(dir, null);
    }

    /**
     * Each file and folder under dir (only names ending in suffix, when given) with its path
     * relative to dir and its permission bits.
     */
    public static JSONArray collectPermissions(File dir, String suffix) {
        JSONArray permissions = new JSONArray();
        // The +1 drops the separator after dir: for dir /a/b, /a/b/c/d is recorded as "c/d".
        collect(dir.getAbsolutePath().length() + 1, dir, suffix, permissions);
        return permissions;
    }

    private static void collect(int rootLength, File dir, String suffix, JSONArray permissions) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The suffix filters only what is recorded; every folder is still searched.
            if (suffix == null || file.getName().endsWith(suffix)) {
                try {
                    JSONObject item = new JSONObject();
                    // A folder's own entry is added before its contents, which are recorded next.
                    item.put("path", file.getAbsolutePath().substring(rootLength));
                    item.put("mode", mode(file));
                    permissions.put(item);
                } catch (JSONException | IOException e) {
                    // An entry that can't be read is left out and the walk goes on.
                    Log.e(TAG, "collectPermissions: " + file, e);
                }
            }
            if (file.isDirectory()) {
                collect(rootLength, file, suffix, permissions);
            }
        }
    }

    /** Sets the bits that collectPermissions recorded again on the same relative paths under dir. */
    public static void applyPermissions(File dir, JSONArray permissions) throws JSONException, IOException {
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject item = permissions.getJSONObject(i);
            File file = new File(dir, item.getString("path"));
            // Recorded paths missing under dir are skipped; files not recorded keep their bits.
            if (file.exists()) {
                int mode = item.getInt("mode");
                Set<PosixFilePermission> bits = EnumSet.noneOf(PosixFilePermission.class);
                // Only the nine rwx bits are applied; higher bits in mode are ignored.
                for (PosixFilePermission bit : PosixFilePermission.values()) {
                    if ((mode & bitOf(bit)) != 0) {
                        bits.add(bit);
                    }
                }
                Files.setPosixFilePermissions(file.toPath(), bits);
            }
        }
    }

    /** The rwx bits as in chmod: OWNER_READ is 0400 down to OTHERS_EXECUTE, 01. */
    private static int bitOf(PosixFilePermission bit) {
        // This relies on the enum's order, OWNER_READ first and OTHERS_EXECUTE last. Example:
        // GROUP_WRITE has ordinal 4, giving 0400 >> 4 = 020.
        return 0400 >> bit.ordinal();
    }

    private static int mode(File file) throws IOException {
        int mode = 0;
        for (PosixFilePermission bit : Files.getPosixFilePermissions(file.toPath())) {
            // Example: rw------- gives 0400 | 0200 = 0600.
            mode |= bitOf(bit);
        }
        return mode;
    }
}
