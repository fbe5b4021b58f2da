// Stand-in for the vendor framework class com.huawei.android.content.ContentResolverEx (not available off the phone): content resolver extras, passed to the platform's hidden call.
package com.huawei.android.content;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

public class ContentResolverEx {
    public static void registerContentObserver(ContentResolver resolver, Uri uri, boolean notifyForDescendants,
            ContentObserver observer, int userHandle) {
        resolver.registerContentObserver(uri, notifyForDescendants, observer, userHandle);
    }
}
