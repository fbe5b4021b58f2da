/*
 * Holds one shared content Uri, parsed once at class load.
 */
package app.norviria;

import android.net.Uri;

public final class ControlProviderUri {
    public static final Uri controlProviderUri = Uri.parse("content://com.huawei.controlcenter.ControlProvider");
}
