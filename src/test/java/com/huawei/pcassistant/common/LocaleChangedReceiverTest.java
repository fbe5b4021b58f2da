package com.huawei.pcassistant.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.huawei.android.dynamicfeature.plugin.language.ConfigFileHelper;
import com.huawei.android.dynamicfeature.plugin.language.FileInfoStore;
import com.huawei.android.dynamicfeature.plugin.language.LanguageTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangedReceiverTest {
    @Test
    public void localeChangeInstallsThePackageOfTheNewLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String language = FileInfoStore.getDeviceLanguages(app).iterator().next();
        String name = "config." + language + ".lpk";
        File langs = new File(app.getFilesDir(), "langs");
        langs.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(langs, "lang.zip")))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
        }

        new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        LanguageTaskExecutor.executor.submit(() -> { }).get();

        assertTrue(new File(ConfigFileHelper.getInstance(app).getInstallDir(), name).exists());
    }

    @Test
    public void aLanguageChangeReachesOneReceiverRegisteredByTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        int receivers = 0;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED))) {
            if (receiver instanceof LocaleChangedReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }
}
