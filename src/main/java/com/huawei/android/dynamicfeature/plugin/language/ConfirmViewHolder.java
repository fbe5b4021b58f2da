/*
 * Stateless singleton that replaces the locale list of a context's resources with the system
 * default list, so later string lookups through those resources follow it.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import logging.Logger;

/**
 * Applies the device's preferred locales to a context's resources.
 */
public final class ConfirmViewHolder {
    private static final ConfirmViewHolder INSTANCE = new ConfirmViewHolder();

    public static ConfirmViewHolder getInstance() {
        return INSTANCE;
    }

    public void updateConfiguration(Context context) {
        // Works on a copy and changes only the locales; every other configuration field keeps its
        // current value.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(LocaleList.getDefault());
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        Logger.info("ConfirmViewHolder", "configuration updated to " + LocaleList.getDefault().toLanguageTags());
    }
}
