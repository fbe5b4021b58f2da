/*
 * Works in two steps on the folder from ConfigFileHelper. installLanguageFeatures maps each
 * preferred device locale to a tag, skips tags whose package is already there, and has
 * installLanguage copy the first matching entry out of the zip archives in LanguageFeature's
 * langDir. loadLanguageResources then adds every installed .lpk to the context's AssetManager
 * through reflection. Installing has to come before loading for new packages to show up.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.LocaleList;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs language packages (config.[base-]LANG.lpk) out of the unpacked language archives and
 * adds the installed ones to a context's resources.
 */
public final class FileInfoStore {
    private static final String TAG = "FileInfoStore";

    public final Context context;

    public FileInfoStore(Context context) {
        this.context = context;
    }

    /**
     * Language tags of the device's preferred locales, in the form the package names use.
     */
    public static Set<String> getDeviceLanguages(Context context) {
        // Taiwan mode follows the default locale's country only, not each preferred locale.
        boolean isTaiwan = isTaiwan();
        // Keeps preference order and drops duplicates: for example, en-US and en-GB both become
        // "en" once outside Taiwan mode.
        Set<String> languages = new LinkedHashSet<>();
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            languages.add(buildLanguageTag(locale.getLanguage(), locale.getCountry(), locale.getScript(), isTaiwan));
        }
        return languages;
    }

    public static boolean isTaiwan() {
        return "TW".equals(Locale.getDefault().getCountry());
    }

    /**
     * The bare language ("fr"); in Taiwan also script and region ("zh-Hant-TW", "zh-CN"), since
     * there the packages are split by region.
     */
    public static String buildLanguageTag(String language, String country, String script, boolean isTaiwan) {
        // Example: outside Taiwan mode, zh_CN gives "zh". In Taiwan mode, zh with script Hant and
        // country TW gives "zh-Hant-TW", and en with country US and no script gives "en-US".
        if (!isTaiwan) {
            return language;
        }
        StringBuilder tag = new StringBuilder(language);
        if (script != null && !script.isEmpty()) {
            tag.append('-').append(script);
        }
        if (country != null && !country.isEmpty()) {
            tag.append('-').append(country);
        }
        return tag.toString();
    }

    /**
     * Installs the package of every device language that is not installed yet.
     */
    public void installLanguageFeatures() {
        File installDir = ConfigFileHelper.getInstance(context).getInstallDir();
        for (String language : getDeviceLanguages(context)) {
            // Either package name counts as installed.
            if (new File(installDir, "config.base-" + language + ".lpk").exists()
                    || new File(installDir, "config." + language + ".lpk").exists()) {
                continue;
            }
            installLanguage(language);
        }
    }

    /**
     * Copies the package of one language out of the unpacked archives into the install
     * directory. Nothing is installed when no archive holds it.
     */
    public void installLanguage(String language) {
        // listFiles returns null when langDir is missing or not a directory.
        File[] archives = LanguageFeature.from(context).langDir.listFiles();
        if (archives == null) {
            return;
        }
        // Within each archive, the base package name is tried first.
        String[] names = {"config.base-" + language + ".lpk", "config." + language + ".lpk"};
        File installDir = ConfigFileHelper.getInstance(context).getInstallDir();
        for (File archive : archives) {
            if (!archive.getName().endsWith(".zip")) {
                continue;
            }
            try (ZipFile zipFile = new ZipFile(archive)) {
                for (String name : names) {
                    ZipEntry entry = findEntry(zipFile, name);
                    if (entry != null) {
                        copy(zipFile, entry, new File(installDir, name));
                        Logger.info(TAG, "installed " + name);
                        // Returns on the first hit, so only one package per language is copied,
                        // taken from whichever archive listFiles yields first.
                        return;
                    }
                }
            } catch (IOException e) {
                // An unreadable archive is logged and the loop moves on to the next one.
                Logger.warn(TAG, "read language archive failed", e);
            }
        }
        // Reached only when no archive held either name.
        Logger.info(TAG, "no package for language " + language);
    }

    /**
     * Adds every installed package to the context's assets, so its strings resolve.
     */
    public void loadLanguageResources() {
        File[] packages = ConfigFileHelper.getInstance(context).getInstallDir().listFiles();
        if (packages == null || packages.length == 0) {
            return;
        }
        AssetManager assets = context.getResources().getAssets();
        try {
            // addAssetPath is a hidden AssetManager method, so it is looked up by reflection; a
            // refused lookup or call lands in the catch below.
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            for (File lpk : packages) {
                if (lpk.getName().endsWith(".lpk")) {
                    addAssetPath.invoke(assets, lpk.getPath());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.warn(TAG, "load language resources failed", e);
        }
    }

    private static ZipEntry findEntry(ZipFile zipFile, String name) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // Matches the name at the archive root or under any folder: "a/config.fr.lpk" matches
            // "config.fr.lpk", while "xconfig.fr.lpk" does not, because of the slash.
            if (!entry.isDirectory() && (entryName.equals(name) || entryName.endsWith("/" + name))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Overwrites the target and streams in 4 KB chunks; try-with-resources closes both streams
     * even when a read or write fails.
     */
    private static void copy(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
