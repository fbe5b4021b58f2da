/*
 * Lazily created singleton that resolves, and creates on demand, the language_features folder
 * under the app's internal files directory.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;

import java.io.File;

import logging.Logger;

/**
 * Knows the directory the language packages (config.*.lpk) are installed into.
 */
public final class ConfigFileHelper {
    private static volatile ConfigFileHelper instance;

    private final File installDir;

    private ConfigFileHelper(Context context) {
        installDir = new File(context.getFilesDir(), "language_features");
    }

    public static ConfigFileHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigFileHelper.class) {
                if (instance == null) {
                    // Uses the application context; the first caller fixes the path for all later
                    // calls.
                    instance = new ConfigFileHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public File getInstallDir() {
        // Tries to create the folder on each call while it is missing; a failed mkdirs is only
        // logged, and the same File is returned anyway.
        if (!installDir.exists() && !installDir.mkdirs()) {
            Logger.warn("ConfigFileHelper", "create install dir failed");
        }
        return installDir;
    }
}
