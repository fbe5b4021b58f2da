package com.huawei.android.dynamicfeature.plugin.language;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import logging.Logger;

/**
 * Base of a dynamic feature plugin: the hooks the app calls at attach, at create and when an
 * activity is created.
 */
public abstract class ConnectController {
    /**
     * Whether the app's own resources cover the device language; set at attach.
     */
    public boolean languageSupported = true;

    public abstract void onAppAttach(Application application);

    public abstract void onAppCreate(Context context);

    public abstract void onActivityCreate(Activity activity);

    /**
     * A device language the app's own resources do not cover is served from the installed
     * language packages, so their configuration is applied at once.
     */
    public void setupLanguage(Application application, boolean supported) {
        languageSupported = supported;
        Logger.info("ConnectController", "setupLanguage supported: " + supported);
        if (!supported) {
            LanguageUtils.applyLanguageConfig(application);
        }
    }
}
