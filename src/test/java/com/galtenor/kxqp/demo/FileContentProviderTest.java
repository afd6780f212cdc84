/*
 * Tests FileContentProvider by calling it through ContentResolver.call on its authority, with a
 * method name and a Bundle of extras, then checking the returned Bundle and the files left on
 * disk. The tests cover copying single and split APKs into download/<vuid>/<pkg>, copying a file
 * to a target path, zipping app and external data with a permission list and restoring it, zipping
 * an APK folder, removing old APK folders, clearing data, listing held apps, the SMS permission
 * check, clearing game data, the debug log switch, and unknown methods. APK fixtures are built by
 * running aapt, so aapt must be on the PATH and the framework resources must be at the given path.
 */
package com.galtenor.kxqp.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.galtenor.kxqp.market.StorageUtil;
import com.mibelor.zip.ZipUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {

    /**
     * Package of the fixture APKs, and the folder name they are expected under in download/<vuid>.
     */
    private static final String PKG = "com.example.one";
    /**
     * Result key for the destination path; in these tests a null value marks a failed call.
     */
    private static final String PATH = "extra.fp.result.packagepath";
    /**
     * Result key for the provider's status or error text.
     */
    private static final String MESSAGE = "copy.file.fail.result";
    private final Application app = RuntimeEnvironment.getApplication();
    // Every input lies under the app's data folder: setAccessPermission opens each folder up to it.
    private final File dataDir = new File(app.getFilesDir().getParent());
    /**
     * The same folder as AppListManager.getAppsDir: files/<package>/download.
     */
    private final File downloadDir = new File(app.getFilesDir(), app.getPackageName() + "/download");

    /**
     * Every request goes through the resolver with this authority. A method the provider does not
     * handle comes back as a null Bundle, as the last test checks.
     */
    private Bundle call(String method, String arg, Bundle extras) {
        return app.getContentResolver().call(Uri.parse("content://com.mibelor.gspace.b64.fileprovider"), method, arg, extras);
    }

    /**
     * Nearly every method reads these two keys: the virtual user id and the package name.
     */
    private static Bundle extras(int vuid, String pkg) {
        Bundle extras = new Bundle();
        extras.putInt("extra.fp.arg.vuid", vuid);
        extras.putString("extra.fp.arg.packagename", pkg);
        return extras;
    }

    /** A tiny APK of the given package, made with aapt. */
    private File apk(String pkg, File dest) throws Exception {
        // Each package gets its own manifest folder under the data folder, so fixtures for
        // different packages do not overwrite each other.
        File manifest = new File(dataDir, "manifest/" + pkg + "/AndroidManifest.xml");
        FileUtils.writeStringToFile(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\"/>", StandardCharsets.UTF_8);
        dest.getParentFile().mkdirs();
        // -f overwrites, -M gives the manifest, -I links against the framework resources for the
        // android namespace, and -F names the output APK. The exit code is asserted so that a
        // broken fixture fails here and not later.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", dest.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return dest;
    }

    private static File write(File file, String content) throws Exception {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    private static ParcelFileDescriptor open(File file) throws Exception {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The names are sorted because File.list returns them in no fixed order. A missing folder
     * gives null, and the sort then throws.
     */
    private static String[] list(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Five calls in turn: a copy from a file descriptor, the same copy by MD5 only, a copy from a
     * path for vuid 1, a copy whose package does not match, and a negative vuid.
     */
    @Test
    public void copyPackageSingleApkCheckedByPackageName() throws Exception {
        File src = apk(PKG, new File(dataDir, "in/one.apk"));
        File dest = new File(downloadDir, "0/" + PKG + "/base.apk");
        Bundle byDescriptor = extras(0, PKG);
        byDescriptor.putParcelable("extra.fp.arg.fd", open(src));
        // A successful copy answers with the destination path: download/0/<pkg>/base.apk.
        assertEquals(dest.getAbsolutePath(), call("method.fp.copypackage", null, byDescriptor).getString(PATH));
        assertTrue(FileUtils.contentEquals(src, dest));
        // Both the APK and its folder must be readable but not writable by others.
        for (File opened : new File[]{dest, dest.getParentFile()}) {
            assertTrue(Files.getPosixFilePermissions(opened.toPath()).contains(PosixFilePermission.OTHERS_READ));
            assertFalse(Files.getPosixFilePermissions(opened.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }

        // No source is given, only the MD5 of an APK already at the destination, so the provider
        // answers with the existing path and an "already exist:" message.
        Bundle same = extras(0, PKG);
        same.putString("extra.fp.arg.fd.md5", StorageUtil.getFileMd5(src.getPath()));
        Bundle result = call("method.fp.copypackage", null, same);
        assertEquals(dest.getAbsolutePath(), result.getString(PATH));
        assertTrue(result.getString(MESSAGE).startsWith("already exist:"));

        // With key_copy_file_type 1, the source is read from key_copy_file_path instead of a
        // descriptor.
        Bundle byPath = extras(1, PKG);
        byPath.putInt("key_copy_file_type", 1);
        byPath.putString("key_copy_file_path", src.getPath());
        assertEquals(new File(downloadDir, "1/" + PKG + "/base.apk").getAbsolutePath(),
                call("method.fp.copypackage", null, byPath).getString(PATH));

        // The same Bundle now expects another package. The APK declares PKG, so the copy is
        // refused and nothing is written under that package's folder.
        byPath.putString("extra.fp.arg.packagename", "com.example.two");
        result = call("method.fp.copypackage", null, byPath);
        assertNull(result.getString(PATH));
        assertEquals("expected packageName is com.example.two,but file is " + PKG, result.getString(MESSAGE));
        assertFalse(new File(downloadDir, "1/com.example.two/base.apk").exists());

        // A negative vuid is rejected, with a message naming the vuid.
        assertEquals("assistant:\tvuid:-1", call("method.fp.copypackage", null, extras(-1, PKG)).getString(MESSAGE));
    }

    /**
     * Four sources are copied to vuids 0 to 3: a zip path, a zip descriptor, a folder, and a
     * descriptor to a zip that the stream reader refuses. A folder of junk APKs is then copied to
     * vuid 4.
     */
    @Test
    public void copyPackageSplitApksFromZipStreamOrFolder() throws Exception {
        File parts = new File(dataDir, "in/split");
        apk(PKG, new File(parts, "base.apk"));
        apk(PKG, new File(parts, "split_config.apk"));
        File zip = new File(dataDir, "in/split.zip");
        ZipUtils.zip(parts.getPath(), zip.getPath());
        File streamZip = new File(dataDir, "in/stream.zip");
        // The descriptor source gets its own copy of the zip, because the zip given by path is
        // deleted once it has been used (checked below).
        FileUtils.copyFile(zip, streamZip);

        Bundle fromZip = extras(0, PKG);
        fromZip.putBoolean("extra.fp.arg.fd.is.dir", true);
        fromZip.putString("extra.fp.arg.fd.apk.zip", zip.getPath());
        // The clone keeps is.dir. Its zip path points to a file that does not exist, so the copy
        // can only succeed from the descriptor.
        Bundle fromStream = (Bundle) fromZip.clone();
        fromStream.putInt("extra.fp.arg.vuid", 1);
        fromStream.putString("extra.fp.arg.fd.apk.zip", new File(dataDir, "in/unreadable.zip").getPath());
        fromStream.putParcelable("key_split_apk_zip_file_descriptor", open(streamZip));
        // A stored entry whose local header announces a data descriptor: the stream reader refuses it
        // once it has read the header, ZipFile reads it.
        File storedZip = new File(dataDir, "in/stored.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(storedZip))) {
            for (String name : new String[]{"base.apk", "split_config.apk"}) {
                byte[] bytes = FileUtils.readFileToByteArray(new File(parts, name));
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(bytes);
            }
        }
        byte[] stored = FileUtils.readFileToByteArray(storedZip);
        // Only the first entry's local header is changed, because the file starts with it.
        stored[6] |= 8;
        FileUtils.writeByteArrayToFile(storedZip, stored);
        // Same as fromStream, but for vuid 3 and with the refused zip as the descriptor. Success
        // here shows the provider recovers once the stream reader fails.
        Bundle fromFallback = (Bundle) fromStream.clone();
        fromFallback.putInt("extra.fp.arg.vuid", 3);
        fromFallback.putParcelable("key_split_apk_zip_file_descriptor", open(storedZip));
        Bundle fromFolder = extras(2, PKG);
        fromFolder.putBoolean("extra.fp.arg.fd.is.dir", true);
        fromFolder.putInt("key_copy_file_type", 1);
        fromFolder.putString("key_copy_file_path", parts.getPath());
        // The array index is used as the vuid, so the order must match the vuids in the Bundles:
        // 0, 1, 2, 3.
        Bundle[] calls = {fromZip, fromStream, fromFolder, fromFallback};
        for (int vuid = 0; vuid < calls.length; vuid++) {
            Bundle result = call("method.fp.copypackage", null, calls[vuid]);
            File dir = new File(downloadDir, vuid + "/" + PKG);
            assertEquals("success", result.getString(MESSAGE));
            assertEquals(dir.getAbsolutePath(), result.getString(PATH));
            assertArrayEquals(new String[]{"base.apk", "split_config.apk"}, list(dir));
        }
        // The zip passed by path is consumed: the provider deletes it after extracting it.
        assertFalse(zip.exists());

        // The parts are replaced with junk. The folder copy to vuid 4 must then fail, leaving the
        // package folder created but empty.
        write(new File(parts, "base.apk"), "junk");
        write(new File(parts, "split_config.apk"), "junk");
        fromFolder.putInt("extra.fp.arg.vuid", 4);
        assertTrue(call("method.fp.copypackage", null, fromFolder).getString(MESSAGE).startsWith("split apk is invalid:"));
        assertArrayEquals(new String[]{PKG}, list(new File(downloadDir, "4")));
        assertEquals(0, list(new File(downloadDir, "4/" + PKG)).length);
    }

    /**
     * The source is copied by path to a target in a folder that does not exist yet; code 1 means
     * success. Without a source the code is -3 and the target keeps its old content; without a
     * target the code is -2.
     */
    @Test
    public void copyFileToTargetPath() throws Exception {
        File src = write(new File(dataDir, "in/file.txt"), "content");
        File target = new File(dataDir, "target/sub/file.txt");
        Bundle extras = extras(0, null);
        extras.putInt("key_copy_file_type", 1);
        extras.putString("key_copy_file_path", src.getPath());
        extras.putString("key_copy_target_file_path", target.getPath());
        assertEquals(1, call("method.fp.copy.file.to.assistance", null, extras).getInt("extra.fp.result.file.copy"));
        assertEquals("content", FileUtils.readFileToString(target, StandardCharsets.UTF_8));
        // Only the copied file is in the target folder, with nothing left beside it.
        assertEquals(1, list(target.getParentFile()).length);

        extras.remove("key_copy_file_path");
        write(target, "old");
        assertEquals(-3, call("method.fp.copy.file.to.assistance", null, extras).getInt("extra.fp.result.file.copy"));
        assertEquals("old", FileUtils.readFileToString(target, StandardCharsets.UTF_8));
        extras.remove("key_copy_target_file_path");
        assertEquals(-2, call("method.fp.copy.file.to.assistance", null, extras).getInt("extra.fp.result.file.copy"));
    }

    /**
     * Runs twice: once for internal app data and once for external data. Each pass zips the data,
     * deletes it, restores it and checks the content and the mode bits. It then checks that a
     * broken permission file fails without touching the local data, and that reusing a zip already
     * consumed fails.
     */
    @Test
    public void appDataZippedWithPermissionsAndRestored() throws Exception {
        String[][] methods = {{"method.fp.requestappdata", "method.fp.copyappdata"},
                {"copy_external_data_from_assistant", "copy_external_data_to_assistant"}};
        File[] folders = {new File(StorageUtil.getAppDataPath(app, 2, PKG)), new File(StorageUtil.getExternalDataPath(app, 2, PKG))};
        for (int i = 0; i < methods.length; i++) {
            File prefs = write(new File(folders[i], "shared_prefs/a.xml"), "<map/>");
            // The owner-only mode is set so the test can see it recorded as 0600 and restored as
            // rw-------.
            Files.setPosixFilePermissions(prefs.toPath(), PosixFilePermissions.fromString("rw-------"));
            Bundle zipped = call(methods[i][0], null, extras(2, PKG));
            // The zipped data is returned as type 3, with a descriptor and the paths of the zip
            // and the permission list.
            assertEquals(3, zipped.getInt("key_copy_file_type"));
            assertNotNull(zipped.getParcelable("key_copy_file_fd"));
            File zip = new File(zipped.getString("datafile"));
            try (ZipFile zipFile = new ZipFile(zip)) {
                assertNotNull(zipFile.getEntry("shared_prefs/a.xml"));
            }
            // Index 1 is the file: the walk records the shared_prefs folder itself before
            // descending into it.
            JSONObject permission = new JSONArray(FileUtils.readFileToString(new File(zipped.getString("permissionfile")),
                    StandardCharsets.UTF_8)).getJSONObject(1);
            assertEquals("shared_prefs/a.xml", permission.getString("path"));
            assertEquals(0600, permission.getInt("mode"));

            // The folder is deleted so the restore has to recreate everything from the zip.
            FileUtils.deleteDirectory(folders[i]);
            Bundle restore = extras(2, PKG);
            restore.putInt("key_copy_file_type", 4);
            restore.putString("datafile", zipped.getString("datafile"));
            restore.putString("permissionfile", zipped.getString("permissionfile"));
            Bundle result = call(methods[i][1], null, restore);
            assertEquals(folders[i].getPath(), result.getString(PATH));
            assertEquals("<map/>", FileUtils.readFileToString(prefs, StandardCharsets.UTF_8));
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(prefs.toPath())));
            // A successful restore deletes the zip it used.
            assertFalse(zip.exists());

            // A fresh zip is made, the local file is changed and the new permission file is
            // corrupted. The failed restore must leave the changed local file as it was.
            Bundle again = call(methods[i][0], null, extras(2, PKG));
            write(prefs, "<map>local</map>");
            write(new File(again.getString("permissionfile")), "junk");
            Bundle broken = (Bundle) restore.clone();
            broken.putString("datafile", again.getString("datafile"));
            broken.putString("permissionfile", again.getString("permissionfile"));
            assertNull(call(methods[i][1], null, broken).getString(PATH));
            assertEquals("<map>local</map>", FileUtils.readFileToString(prefs, StandardCharsets.UTF_8));

            // The first restore Bundle again, but its zip was deleted after the earlier restore,
            // so the call fails with a message naming that zip.
            result = call(methods[i][1], null, restore);
            assertNull(result.getString(PATH));
            assertTrue(result.getString(MESSAGE).contains(zip.getName()));
        }
        // A package with no data folder gives no path, and the message ends in exist(false).
        Bundle missing = call("method.fp.requestappdata", null, extras(2, "com.example.none"));
        assertNull(missing.getString(PATH));
        assertTrue(missing.getString(MESSAGE).endsWith("exist(false)"));
    }

    /**
     * A folder source is zipped to copy_apk.zip in the backup path. Its permission list holds only
     * the .apk file, not the lib folder or the .so. Given a single APK file, the call zips that
     * file's whole folder, as the lib entry shows. A missing source gives no destination.
     */
    @Test
    public void apkFolderZippedForMainApp() throws Exception {
        File apkDir = new File(dataDir, "in/apkdir");
        apk(PKG, new File(apkDir, "base.apk"));
        write(new File(apkDir, "lib/arm64/libx.so"), "so");
        Bundle extras = extras(0, PKG);
        extras.putString("copy_arg_copy_apk_assist_to_main_path_src", apkDir.getPath());
        Bundle result = call("method_copy_apk_from_assist_to_main", null, extras);
        File zip = new File(StorageUtil.getApkBackupPath(app, 0, PKG) + "copy_apk.zip");
        assertEquals(zip.getAbsolutePath(), result.getString("copy_arg_copy_apk_assist_to_main_path_dest"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("base.apk"));
            assertNotNull(zipFile.getEntry("lib/arm64/libx.so"));
        }
        JSONArray permissions = new JSONArray(FileUtils.readFileToString(new File(result.getString("permissionfile")), StandardCharsets.UTF_8));
        assertEquals(1, permissions.length());
        assertEquals("base.apk", permissions.getJSONObject(0).getString("path"));

        // The zip is deleted so the second call must write it again.
        FileUtils.delete(zip);
        extras.putString("copy_arg_copy_apk_assist_to_main_path_src", new File(apkDir, "base.apk").getPath());
        assertEquals(zip.getAbsolutePath(), call("method_copy_apk_from_assist_to_main", null, extras).getString("copy_arg_copy_apk_assist_to_main_path_dest"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("lib/arm64/libx.so"));
        }

        extras.putString("copy_arg_copy_apk_assist_to_main_path_src", new File(dataDir, "nowhere").getPath());
        assertNull(call("method_copy_apk_from_assist_to_main", null, extras).getString("copy_arg_copy_apk_assist_to_main_path_dest"));
    }

    /**
     * Given an APK path, the provider keeps that APK's folder and deletes the package's other
     * folders in the same vuid. These are both siblings named <pkg>-N and subfolders inside <pkg>.
     * Without a path, every folder of the package goes.
     */
    @Test
    public void removeOldApkKeepsTheGivenApk() throws Exception {
        File pkgDir = new File(downloadDir, "0/" + PKG);
        File version1 = write(new File(downloadDir, "0/" + PKG + "-1/base.apk"), "1");
        File version2 = write(new File(downloadDir, "0/" + PKG + "-2/base.apk"), "2");
        Bundle extras = new Bundle();
        extras.putInt("extra.fp.arg.vuid", 0);
        extras.putString("extra.del.arg.packagename", PKG);
        extras.putString("extra.del.arg.path", version1.getAbsolutePath());
        call("method_remove_old_apk", null, extras);
        assertTrue(version1.exists());
        // Keeping PKG-1 removed its sibling PKG-2.
        assertFalse(version2.getParentFile().exists());

        write(version2, "2");
        extras.putString("extra.del.arg.path", version2.getAbsolutePath());
        call("method_remove_old_apk", null, extras);
        assertTrue(version2.exists());
        assertFalse(version1.getParentFile().exists());

        // The same rule applies to folders nested inside the package folder.
        File base0 = write(new File(pkgDir, "base0/base.apk"), "0");
        File base1 = write(new File(pkgDir, "base1/base.apk"), "1");
        extras.putString("extra.del.arg.path", base0.getAbsolutePath());
        call("method_remove_old_apk", null, extras);
        assertTrue(base0.exists());
        assertFalse(base1.getParentFile().exists());

        extras.remove("extra.del.arg.path");
        call("method_remove_old_apk", null, extras);
        // With no path, both the package folder and the PKG-N folder remaining from earlier are
        // deleted.
        assertFalse(pkgDir.exists());
        assertFalse(version2.getParentFile().exists());
    }

    /**
     * With only the data zip present, the call deletes the zip but keeps the app data. Once a
     * .permission.json is present in the external folder, the app data goes as well. With no
     * extras, every held APK and the whole download folder are deleted.
     */
    @Test
    public void clearDataDeletesOneAppsDataOrEveryListedApk() throws Exception {
        // Two getParentFile calls climb from files/a back to the app data folder.
        File appData = write(new File(StorageUtil.getAppDataPath(app, 0, PKG), "files/a"), "a").getParentFile().getParentFile();
        // getExternalDataPath creates the parent folder, so the zip can be written beside the
        // external folder.
        String zipBase = StorageUtil.getExternalDataPath(app, 0, PKG);
        File zip = write(new File(zipBase + ".zip"), "zip");
        call("clear_data", null, extras(0, PKG));
        assertTrue(appData.exists());
        assertFalse(zip.exists());

        write(zip, "zip");
        File permission = write(new File(zipBase, ".permission.json"), "[]");
        call("clear_data", null, extras(0, PKG));
        assertFalse(appData.exists());
        assertFalse(zip.exists());
        assertFalse(permission.exists());

        File one = apk(PKG, new File(downloadDir, "0/" + PKG + "/base.apk"));
        File two = apk("com.example.two", new File(downloadDir, "5/com.example.two/base.apk"));
        call("clear_data", null, null);
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertFalse(downloadDir.exists());
    }

    /**
     * The junk base.apk cannot be parsed as an APK, so only the real one is listed. Its entry
     * gives the path, the vuid as uid, the package and standby true.
     */
    @Test
    public void restoreAssistanceAppDataListsEachHeldApp() throws Exception {
        File apk = apk(PKG, new File(downloadDir, "3/" + PKG + "/base.apk"));
        write(new File(downloadDir, "3/junk/base.apk"), "junk");
        JSONArray apps = new JSONArray(call("restore_assistance_app_data", null, null).getString("data"));
        assertEquals(1, apps.length());
        JSONObject entry = apps.getJSONObject(0);
        assertEquals(apk.getAbsolutePath(), entry.getString("path"));
        assertEquals(3, entry.getInt("uid"));
        assertEquals(PKG, entry.getString("pkg"));
        assertTrue(entry.getBoolean("standby"));
    }

    @Test
    public void smsPermissionAnswersWhetherItIsHeld() {
        // Robolectric does not grant the permission until the next line does.
        assertFalse(call("method.sms.permission", null, null).getBoolean("method.sms.permission"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertTrue(call("method.sms.permission", null, null).getBoolean("method.sms.permission"));
    }

    /**
     * Before any files exist, the check answers 0. Clearing removes everything except lib and
     * PluginInfo, after which the check answers 1. The check takes the package as the call's arg,
     * not from extras.
     */
    @Test
    public void gameDataClearedButLibAndPluginInfo() throws Exception {
        File game = new File(StorageUtil.getGameDataRoot(app), "com.game");
        assertEquals(0, call("check_app_data_lib_exist", "com.game", null).getInt("result_code"));
        write(new File(game, "lib/libgame.so"), "so");
        write(new File(game, "PluginInfo"), "info");
        write(new File(game, "cache/data"), "data");
        write(new File(game, "save.dat"), "save");
        Bundle extras = new Bundle();
        extras.putString("clear_arg_game_pkg", "com.game");
        assertTrue(call("method_clear_game_data", null, extras).getBoolean("result"));
        assertArrayEquals(new String[]{"PluginInfo", "lib"}, list(game));
        assertEquals(1, call("check_app_data_lib_exist", "com.game", null).getInt("result_code"));
    }

    /**
     * True when test.connect leads the provider to log its debug line, which DebugLog only writes
     * while it is on.
     */
    private boolean debugLogWrites() {
        ShadowLog.clear();
        call("test.connect", null, null);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FileContentProvider")) {
            if (item.msg.contains("method(test.connect)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), before the final assert. This lets the test
     * pass even when the switch takes effect after the call returns.
     */
    private void switchDebugLog(boolean open) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putBoolean("open_or_close_log_from_main_page_key", open);
        assertTrue(call("method_open_or_close_debug_log_from_main_page", null, extras).getBoolean("result"));
        for (int i = 0; i < 100 && debugLogWrites() != open; i++) {
            Thread.sleep(20);
        }
        assertEquals(open, debugLogWrites());
    }

    @Test
    public void debugLogOpensAndCloses() throws Exception {
        // The debug log starts off, because DebugLog.enabled defaults to false.
        assertFalse(debugLogWrites());
        switchDebugLog(true);
        switchDebugLog(false);
    }

    @Test
    public void testConnectAnswersAndUnknownMethodFallsToDefault() {
        // test.connect answers "test" under the path key.
        assertEquals("test", call("test.connect", null, null).getString(PATH));
        assertNull(call("method.unknown", null, new Bundle()));
    }
}
