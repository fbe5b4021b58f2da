package com.huawei.android.dynamicfeature.plugin.language;

import android.app.Activity;
import android.content.Context;

/**
 * Entry of the language plugin for the app: installs the language packages when the app is
 * created and applies them to each activity that asks for it.
 */
public final class LanguagePlugin {
    public final LanguageKitInstaller installer = new LanguageKitInstaller();

    public void appOnCreate(Context context) {
        installer.onAppCreate(context);
    }

    public void activityInit(Activity activity) {
        installer.onActivityCreate(activity);
    }
}
