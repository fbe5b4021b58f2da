/*
 * Builds a holder for the langs folder under the app's internal files directory, creating the
 * folder when it is absent.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;

import java.io.File;

/**
 * Where the unpacked language archives of the app are kept.
 */
public final class LanguageFeature {
    public final File langDir;

    private LanguageFeature(File langDir) {
        this.langDir = langDir;
    }

    public static LanguageFeature from(Context context) {
        File dir = new File(context.getFilesDir(), "langs");
        // A failed mkdirs is only logged, so langDir may name a folder that does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            logging.Logger.warn("LanguageFeature", "create langs dir failed");
        }
        return new LanguageFeature(dir);
    }
}
