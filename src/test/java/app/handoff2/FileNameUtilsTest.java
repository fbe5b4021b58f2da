/*
 * Checks the two external-storage guards in FileNameUtils. checkExternalFilePath should accept a
 * file under the canonical external storage root. It should refuse a path that climbs out with
 * "..", a path elsewhere, an empty string, and an overlong path under the root. deleteFileSafely
 * should delete a file inside that root, and it should leave a temporary file outside it untouched
 * and return false.
 */
package app.handoff2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileNameUtilsTest {
    @Test
    public void pathCheckRefusesPathsOutsideExternalStorage() throws IOException {
        // The root is canonical, so only the ".." added after it in a test case can move the path
        // out.
        String root = Environment.getExternalStorageDirectory().getCanonicalPath();
        assertTrue(FileNameUtils.checkExternalFilePath(root + "/Download/a.txt"));
        // Two ".." segments climb above the root, so this path leaves external storage even though
        // it starts with the root.
        assertFalse(FileNameUtils.checkExternalFilePath(root + "/../../etc/passwd"));
        assertFalse(FileNameUtils.checkExternalFilePath("/data/data/other/secret.db"));
        assertFalse(FileNameUtils.checkExternalFilePath(""));
        // The test expects a refusal for a name of 2100 characters even though it sits under the
        // root.
        assertFalse(FileNameUtils.checkExternalFilePath(root + "/" + "x".repeat(2100)));
    }

    @Test
    public void deleteFileSafelyDeletesOnlyFilesUnderExternalStorage() throws IOException {
        File inside = new File(Environment.getExternalStorageDirectory(), "received.bin");
        // The parent directory is created first so that the FileOutputStream can create the empty
        // file.
        inside.getParentFile().mkdirs();
        new FileOutputStream(inside).close();
        // createTempFile uses the system temp directory, which lies outside external storage.
        File outside = File.createTempFile("outside", ".bin");
        try {
            assertFalse(FileNameUtils.deleteFileSafely(outside.getPath()));
            // A refused delete must leave the file on disk.
            assertTrue(outside.exists());
            assertTrue(FileNameUtils.deleteFileSafely(inside.getPath()));
            assertFalse(inside.exists());
        } finally {
            // The outside file is removed here even if an assertion fails.
            outside.delete();
        }
    }
}
