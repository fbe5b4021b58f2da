package com.huawei.pcassistant.collaboration.distributedfilesystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import handoff.dfs2.HandoffDistributedFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileProviderActivityTest {
    private static FileProviderActivity openFrom(String caller) {
        Application app = RuntimeEnvironment.getApplication();
        // The VIEW intent the manifest's filter takes: a file of any type.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setClass(app, FileProviderActivity.class)
                .setDataAndType(Uri.parse("content://com.example.files/doc/report.pdf"), "application/pdf");
        ActivityController<FileProviderActivity> controller = Robolectric.buildActivity(FileProviderActivity.class, intent);
        // The system fills the referrer with the package that started the activity.
        ReflectionHelpers.setField(android.app.Activity.class, controller.get(), "mReferrer", caller);
        return controller.create().get();
    }

    @Test
    public void untrustedCallerIsRefused() {
        // An installed app that is neither a system app nor on the signature white list.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.untrusted";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.untrusted";
        // Signed with a certificate that is not on the white list.
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature("0a0b0c0d")});
        info.signingInfo = signing;
        shadowOf(app.getPackageManager()).installPackage(info);

        assertTrue(openFrom("com.example.untrusted").isFinishing());
        // An unknown package and the framework itself are refused too.
        assertTrue(openFrom("com.example.unknown").isFinishing());
        assertTrue(openFrom("android").isFinishing());
    }

    @Test
    public void systemAppCallerIsServed() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.filemanager";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.filemanager";
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);

        // A trusted VIEW request is handed to the distributed file manager and the screen waits for it.
        ShadowLooper fileThread = shadowOf(HandoffDistributedFileManager.getInstance().handler.getLooper());
        fileThread.pause();
        try {
            assertFalse(openFrom("com.example.filemanager").isFinishing());
            assertFalse(fileThread.isIdle());
        } finally {
            fileThread.unPause();
        }
    }
}
