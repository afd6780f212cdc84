/*
 * Extracts zip archives into a directory and packs a file or directory tree into a zip. unzipFile
 * reads an archive file through commons-compress random access, while unzipStream reads entries in
 * order from any input stream; both pass every entry name through resolveEntry, which throws when
 * the resolved path falls outside the target directory. zip walks the source tree recursively,
 * storing files under names relative to a root and skipping named pipes that isPipe detects.
 */
package com.mibelor.zip;

import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;

import static android.system.OsConstants.S_IFIFO;
import static android.system.OsConstants.S_IFMT;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    //unzip
    public static void unzipFile(String zipFile, String unzipPath) throws IOException {

        ZipFile archive = new ZipFile(zipFile);
        // 创建要解压文件路径当前文件
        try {
            Enumeration<ZipArchiveEntry> en = archive.getEntries();
            File destPath = new File(unzipPath);
            destPath.mkdirs();
            while (en.hasMoreElements()) {
                ZipArchiveEntry entry = en.nextElement();
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    String tmp = entry.getName();
                    // Drops the last character, the trailing separator of a directory name, so
                    // "a/b/" becomes "a/b".
                    tmp = tmp.substring(0, tmp.length() - 1);
                    File subPath = resolveEntry(unzipPath, tmp);
                    subPath.mkdirs();
                } else {
                    // Parent folders are made for names using either backslash or slash
                    // separators.
                    int lastIndex = entryName.lastIndexOf("\\");
                    if (lastIndex != -1) { // 创建此子目录路径
                        File subPath = resolveEntry(unzipPath, entryName.substring(0, lastIndex));
                        subPath.mkdirs();
                    }
                    int lineIndex = entryName.lastIndexOf("/");
                    if (lineIndex != -1) { // 创建此子目录路径
                        File subPath = resolveEntry(unzipPath, entryName.substring(0, lineIndex));
                        subPath.mkdirs();
                    }
                    // resolveEntry throws IOException for a name that escapes unzipPath, which
                    // ends the whole extraction and keeps the files already written.
                    File file = resolveEntry(unzipPath, entry.getName());
                    ReadableByteChannel channel = Channels.newChannel(archive.getInputStream(entry));
                    FileChannel out = new FileOutputStream(file).getChannel();
                    try {
                        // The declared size bounds the loop; when it is not above zero nothing is
                        // copied and the file stays empty.
                        long entrySize = entry.getSize();
                        // Copies at most 30 MiB (30 << 20 = 31,457,280 bytes) per transferFrom
                        // call, so a 70 MiB entry goes in three calls of 30, 30 and 10 MiB.
                        final int SIZE_30M = 30 << 20;
                        for (long position = 0; position < entrySize; ) {
                            long toCopy = entrySize - position > SIZE_30M ? SIZE_30M : entrySize - position;
                            long copied = out.transferFrom(channel, position, toCopy);
                            // A zero return means the channel gave no more bytes, which ends the
                            // loop instead of spinning.
                            if (copied == 0) {
                                break;
                            }
                            position += copied;
                        }
                    } finally {
                        out.close();
                        channel.close();
                    }
                }
            }
        } finally {
            archive.close();
        }
    }

    //直接通过输入流读取到文件
    public static void unzipStream(InputStream stream, String unzipPath) throws IOException {
        // Entries come in stream order, and reading zis returns only the current entry's bytes
        // until -1.
        ZipArchiveInputStream zis = new ZipArchiveInputStream(stream);
        ArchiveEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            File file = resolveEntry(unzipPath, entry
                            .getName());
            //创建文件夹
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                //创建文件
                if (!file.exists()) {
                    // Makes sure the file exists before it is opened; FileOutputStream truncates a
                    // file that already exists.
                    FileUtils.touch(file);
                }
                FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fout);
                //输入文件
                try {
                    int i;
                    byte bByte[] = new byte[4096];
                    while ((i = zis.read(bByte)) != -1) {
                        bos.write(bByte, 0, i);
                    }
                } finally {
                    bos.close();
                    fout.close();
                }
            }
        }
        zis.close();
    }

    private static File resolveEntry(String unzipPath, String name) throws IOException {
        // Both paths are canonicalised, so ".." parts and symbolic links are resolved before
        // comparing; with unzipPath "/x/out", the name "../evil" resolves to "/x/evil", lacks the
        // "/x/out/" prefix and is rejected, while "sub/a.txt" passes.
        String basePath = new File(unzipPath + File.separator).getCanonicalPath();
        File file = new File(unzipPath + File.separator + name);
        String filePath = file.getCanonicalPath();
        // The separator is appended so "/x/outside" is not taken for a child of "/x/out"; a path
        // equal to the base itself is also allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    //压缩zip。源文件源文件：file or directory。target:压缩到哪里。
    public static void zip(String src, String target) throws IOException {
        FileOutputStream out;
        BufferedOutputStream bos;
        out = new FileOutputStream(target);
        bos = new BufferedOutputStream(out);
        ZipOutputStream zipOut = new ZipOutputStream(bos);
        // Absolute, so that a bare file name has a parent too.
        File sourceFile = new File(src).getAbsoluteFile();
        try {
            // The root is the directory itself or the file's parent, so zipping "/d/logs" stores
            // "/d/logs/a/b.txt" as "a/b.txt", and a single "/d/x.txt" becomes "x.txt".
            addToZip(sourceFile, sourceFile.isDirectory() ? sourceFile.getPath() : sourceFile.getParent(), zipOut);
            // Closes the entry left open by the last file written.
            zipOut.closeEntry();
        } finally {
            zipOut.close();
            bos.close();
            out.close();
        }
    }

    private static void addToZip(File sourceFile, String rootPath, ZipOutputStream zipOut) throws IOException {
        BufferedInputStream bis;
        File[] files;
        // Directories get no entries of their own, so an empty folder leaves nothing in the
        // archive.
        if (sourceFile.isDirectory()) {
            files = sourceFile.listFiles();
            // A folder that can't be listed, or that went away during the walk, adds nothing.
            if (files == null) {
                return;
            }
        } else {
            files = new File[]{sourceFile};
        }
        byte[] bytes = new byte[4096];
        ZipEntry zipEntry;
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(file, rootPath, zipOut);
            } else {
                // The extra 1 skips the separator after rootPath, so names have no leading slash.
                String entryName = file.getPath().substring(rootPath.length() + 1);
                DebugLog.log(TAG, String.format("%s/zipFile:thread(%s) file(%s)", TAG,
                        Thread.currentThread().getName(), file.getAbsolutePath()));
                // Named pipes are skipped because opening and reading a FIFO can block until a
                // writer appears.
                if(isPipe(file.getAbsolutePath())) {
                    continue;
                }
                FileInputStream fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                zipEntry = new ZipEntry(entryName);
                try {
                    zipOut.putNextEntry(zipEntry);
                    int size;
                    while ((size = bis.read(bytes, 0, bytes.length)) != -1) {
                        zipOut.write(bytes, 0, size);
                    }
                } finally {
                    bis.close();
                    fis.close();
                }
            }
        }
    }

    public static boolean isPipe(String path){
        boolean isPipe = false;
        try {
            // Os.stat follows symbolic links, so a link to a pipe also counts as a pipe.
            StructStat structStat = Os.stat(path);
            // S_IFMT masks the file-type bits of st_mode, which are then compared with the FIFO
            // type.
            if((structStat.st_mode & S_IFMT) == S_IFIFO){
                isPipe = true;
                Log.d(TAG, String.format("%s/isPipe:thread(%s) filePath(%s) is pipe", TAG, Thread.currentThread().getName(), path));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isPipe;
    }
}
