package com.mibelor.io.stream;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StreamCopyUtil {

    /**
     * Copies the whole stream into the file, creating its folders, and closes the stream.
     */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        // An existing file is overwritten.
        FileUtils.copyInputStreamToFile(in, file);
    }
}
