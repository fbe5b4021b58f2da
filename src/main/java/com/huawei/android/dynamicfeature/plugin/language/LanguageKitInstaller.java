/*
 * Sets up language resources for a kit across its app and activity lifecycle. At app creation it
 * initialises Brotli support through HicomApi, installs language features and loads their
 * resources. At attach it passes whether the device language is zh or en to setupLanguage. At
 * activity creation it applies the preferred locale, installs any missing .lpk language package
 * from the ConfigFileHelper install directory, reloads resources and refreshes the title.
 * onAppCreate and initActivity catch and log exceptions, so failures there do not reach the
 * caller.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import handoff11.HicomApi;
import app.device.HandoffUtils;
import logging.Logger;
import app.handoff2.TextHelper;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Installs the language feature packages of a kit.
 */
public final class LanguageKitInstaller extends ConnectController {
    @Override
    public final void onAppCreate(Context context) {
        // Brotli initialisation runs before the features are installed and their resources loaded;
        // any exception from these steps is logged as a warning and not rethrown.
        try {
            Logger.info("KitInstallLanguage", "start try to decode package pressed by brotli");
            HicomApi.initBrotliPress(context);
            Logger.info("KitInstallLanguage", "start install language, kit is " + context.getPackageName());
            new FileInfoStore(context).installLanguageFeatures();
            new FileInfoStore(context).loadLanguageResources();
            Logger.info("KitInstallLanguage", "after Language Feature Compat");
        } catch (Exception e) {
            Logger.warn("KitInstallLanguage", "failed to install language feature at appOnCreate", e);
        }
    }

    @Override
    public final void onAppAttach(Application application) {
        Context appContext = application.getApplicationContext();
        String language = LanguageUtils.getDeviceLanguage();
        // Only the codes zh and en count as supported; for example, a device set to ko passes
        // false to setupLanguage.
        boolean supported = language.equals("zh") || language.equals("en");
        setupLanguage(application, supported);
    }

    /**
     *  change language when language file exist.
     *
     * @param context context
     */
    public final void applyKitConfig(Context context) {
        // A null context makes this a no-op, leaving the current configuration untouched.
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Objects.requireNonNull(ConfirmViewHolder.getInstance());
        // set the locale.
        Locale selectedLocale = LocaleList.getDefault().get(0);
        Logger.info("KitInstallLanguage", "applyKitConfig Set to preferred locale: " + selectedLocale);
        // The scan for missing packages runs only on API levels above 29; older devices go
        // straight to setting the locale.
        if (Build.VERSION.SDK_INT > 29) {
            Set<String> deviceInstalledLanguages;
            try {
                deviceInstalledLanguages = FileInfoStore.getDeviceLanguages(appContext);
            } catch (Exception e) {
                Logger.error("KitInstallLanguage", "get device language failed");
                // If the installed languages cannot be read, the preferred locale is still applied
                // before returning, so only the package scan is lost.
                Configuration resources = context.getResources().getConfiguration();
                resources.setLocale(selectedLocale);
                appContext.getResources()
                        .updateConfiguration(resources, context.getResources().getDisplayMetrics());
                return;
            }
            boolean isTaiwan = FileInfoStore.isTaiwan();
            final String script = Locale.getDefault().getScript();
            // The system tag is built from the default locale's language, country and script plus
            // the Taiwan flag, so it can be compared with entries of the installed set.
            String systemLanguage =
                    FileInfoStore.buildLanguageTag(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(),
                            script, isTaiwan);
            Iterator<String> iterator = deviceInstalledLanguages.iterator();
            while (iterator.hasNext()) {
                String language = iterator.next();

                // Languages for which isSupportedLanguage returns true need no package check and
                // are skipped.
                if (HandoffUtils.isSupportedLanguage(language, isTaiwan)) {
                    continue;
                }
                checkLanguageFile(appContext, language);
                Logger.info("KitInstallLanguage", "language = " + language + "   systemLanguage = " + systemLanguage);
                // The system language is checked as well when it differs from the current entry,
                // and this check repeats for every entry that was not skipped.
                if (!language.equals(systemLanguage)) {
                    checkLanguageFile(appContext, systemLanguage);
                }
            }
        }
        // Updates the application context's resources, using the given context's configuration
        // with the preferred locale set.
        Configuration resources = context.getResources().getConfiguration();
        resources.setLocale(selectedLocale);
        appContext.getResources().updateConfiguration(resources, context.getResources().getDisplayMetrics());
    }

    /**
     *  check language file is exist or not, and install the language when it is missing.
     *
     * @param appContext App Context
     * @param language language
     */
    public final void checkLanguageFile(Context appContext, String language) {
        Logger.info("KitInstallLanguage", TextHelper.startBuilder("checkDeviceLanguageFile appContext is : ")
                .append(appContext.getPackageName()).append("language is: ").append(language).toString());
        ConfigFileHelper configFileHelper = ConfigFileHelper.getInstance(appContext);
        // For language fr, the lookup tries config.base-fr.lpk and then config.fr.lpk in the
        // install directory.
        File lpkFileBase = new File(configFileHelper.getInstallDir(),
                TextHelper.concatThreeStrings("config.base-", language, ".lpk"));
        if (lpkFileBase.exists()) {
            Logger.info("KitInstallLanguage", "checkDeviceLanguageFile config.base-" + language + ".lpk  is installed");
        } else if (new File(configFileHelper.getInstallDir(),
                TextHelper.concatThreeStrings("config.", language, ".lpk")).exists()) {
            Logger.info("KitInstallLanguage", "checkDeviceLanguageFile config." + language + ".lpk  is installed");
        } else {
            // An install is requested only when neither file exists.
            FileInfoStore fileInfoStore = new FileInfoStore(appContext);
            fileInfoStore.installLanguage(language);
        }
    }

    @Override
    public final void onActivityCreate(Activity activity) {
        initActivity(activity);
    }

    /**
     * Locale setup and the title refresh sit in separate try blocks, so a failure in one still
     * lets the other run.
     */
    public final void initActivity(Activity activity) {
        try {
            applyKitConfig(activity);
            FileInfoStore fileInfoStore = new FileInfoStore(activity);
            fileInfoStore.loadLanguageResources();
        } catch (Exception e) {
            Logger.warn("KitInstallLanguage", "activity init failed", e);
        }
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            // A labelRes of 0 means no label resource is declared; otherwise the title is re-read
            // by id after the locale was applied above.
            if (info.labelRes > 0) {
                activity.setTitle(info.labelRes);
            }
        } catch (Exception e) {
            Logger.warn("KitInstallLanguage", "get activity info failed", e);
        }
    }
}
