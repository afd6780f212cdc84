/*
 * Builds a one-entry zip whose name climbs out of the target directory and checks that
 * ZipUtils.unzipFile rejects it with an IOException, before anything is written outside the
 * target.
 */
package com.mibelor.zip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryOutsideTargetIsRejected() throws Exception {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Against target "out", the name resolves as out/out2/../../out2/evil.txt, then
            // out/../out2/evil.txt, then <root>/out2/evil.txt, a sibling of the target rather than
            // a path inside it.
            out.putNextEntry(new ZipEntry("out2/../../out2/evil.txt"));
            out.write('x');
            out.closeEntry();
        }
        File target = new File(folder.getRoot(), "out");
        try {
            ZipUtils.unzipFile(zip.getPath(), target.getPath());
            fail("entry written outside " + target);
        } catch (IOException expected) {
            // The exception message must start with "Entry is outside of the target dir".
            assertTrue(expected.getMessage().startsWith("Entry is outside of the target dir"));
        }
        // Confirms that nothing was created at the resolved outside path, not just that an
        // exception was thrown.
        assertFalse(new File(folder.getRoot(), "out2/evil.txt").exists());
    }
}
