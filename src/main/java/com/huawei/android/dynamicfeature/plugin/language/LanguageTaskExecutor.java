package com.huawei.android.dynamicfeature.plugin.language;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single thread the language work runs on, so installs and reloads never overlap.
 */
public final class LanguageTaskExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LanguageTaskExecutor() {
    }
}
