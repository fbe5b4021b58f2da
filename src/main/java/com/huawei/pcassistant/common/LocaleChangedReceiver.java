/*
 * Reacts to locale-change broadcasts by logging the new default language. When a context is
 * supplied, it also hands a LocaleChangeTask for that context to the language plugin's shared
 * executor.
 */
package com.huawei.pcassistant.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.dynamicfeature.plugin.language.LanguageTaskExecutor;
import com.huawei.android.dynamicfeature.plugin.language.LocaleChangeTask;

import android.util.Log;

import java.util.Locale;

import util.LogUtils;

public final class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        LogUtils.logInfo("OneHopApplication",
                "onReceive language TAG is: " + Locale.getDefault().getLanguage());
        // With a null context only the language is logged and no task is queued.
        if (context != null) {
            Log.d("c", "LocaleChangedReceiverMethodProvied received locale changed. app is "
                    + context.getPackageName());
            LanguageTaskExecutor.executor.execute(new LocaleChangeTask(context));
        }
    }
}
