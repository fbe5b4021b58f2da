package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;
import android.os.LocaleList;

import logging.Logger;

import java.util.Locale;

/**
 * This class set and load LocalResources.
 */
public final class LanguageUtils {
    /**
     * Index into the LocaleList; 0 selects the first, preferred locale.
     */
    public static final int FALLBACK = 0;

    /**
     * The current language information of the phone.
     *
     * @return the language code of the first default locale, such as zh, ko, en or ja
     */
    public static String getDeviceLanguage() {
        LocaleList localeList = LocaleList.getDefault();
        Locale locale = localeList.get(FALLBACK);
        String language = locale.getLanguage();
        Logger.info("c", "locale:" + language);
        return language;
    }

    /**
     * apply language context.
     *
     * @param base context
     */
    public static void applyLanguageConfig(Context base) {
        // A failed configuration update, including a null instance, is only logged. Language
        // resources are loaded regardless.
        try {
            ConfirmViewHolder conf = ConfirmViewHolder.getInstance();
            conf.updateConfiguration(base);
        } catch (Exception e) {
            Logger.warn("c", "update configuration failed", e);
        }
        FileInfoStore fileInfoStore = new FileInfoStore(base);
        fileInfoStore.loadLanguageResources();
    }
}
