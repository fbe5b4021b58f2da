package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;

import logging.Logger;

/**
 * Run after the system locale changed: installs the packages of the new language and reapplies
 * the language configuration.
 */
public final class LocaleChangeTask implements Runnable {
    public final Context context;

    public LocaleChangeTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Logger.info("LocaleChangeTask", "locale changed, language " + LanguageUtils.getDeviceLanguage());
        try {
            new FileInfoStore(context).installLanguageFeatures();
            LanguageUtils.applyLanguageConfig(context);
        } catch (Exception e) {
            Logger.warn("LocaleChangeTask", "apply language failed", e);
        }
    }
}
