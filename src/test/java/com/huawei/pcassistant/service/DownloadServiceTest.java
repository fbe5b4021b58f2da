/*
 * Checks DownloadService.verifySha256 against a small file in the cache directory. The right
 * digest passes in lower or upper case, while a changed digest, a null digest or a missing file
 * fails.
 */
package com.huawei.pcassistant.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    // SHA-256 of the bytes "abc"
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void packageCheckAcceptsTheRightHashAndRejectsOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "Hwpcassistant.apk");
        // Writes the three bytes of "abc" in US-ASCII, whose digest is ABC_SHA256.
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        Uri uri = Uri.fromFile(apk);

        assertTrue(DownloadService.verifySha256(app, uri, ABC_SHA256));
        // Passing in upper case shows that the comparison ignores case.
        assertTrue(DownloadService.verifySha256(app, uri, ABC_SHA256.toUpperCase()));
        // Replacing each 'b' with 'c' keeps the length at 64 hex characters, so only the content
        // differs.
        assertFalse(DownloadService.verifySha256(app, uri, ABC_SHA256.replace('b', 'c')));
        assertFalse(DownloadService.verifySha256(app, uri, null));
        // The URI points to a file that was never created, and the result must be false rather
        // than an exception.
        assertFalse(DownloadService.verifySha256(app, Uri.fromFile(new File(app.getCacheDir(), "none.apk")), ABC_SHA256));
    }
}
