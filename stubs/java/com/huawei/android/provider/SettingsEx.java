// Stand-in for the vendor framework class com.huawei.android.provider.SettingsEx (not available off the phone): vendor settings tables, kept in the platform's settings.
package com.huawei.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class SettingsEx {
    /** The vendor's extra system table, kept in Settings.System here. */
    public static final class Systemex {
        public static boolean putString(ContentResolver resolver, String name, String value) {
            return Settings.System.putString(resolver, name, value);
        }
    }

    public static final class Secure {
        public static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
            return Settings.Secure.getStringForUser(resolver, name, userHandle);
        }

        public static int getIntForUser(ContentResolver resolver, String name, int def, int userHandle) {
            return Settings.Secure.getIntForUser(resolver, name, def, userHandle);
        }
    }
}
