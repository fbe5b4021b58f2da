package multistream;

import android.os.Bundle;

import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;

/**
 * What a sub window is created with, kept by window name until its display is processed: the
 * display size, the app config (window style), the start bundle and the report entry.
 */
public final class WindowCreationInfo {
    public final int displayWidth;
    public final int displayHeight;
    public final int appConfig;
    public final Bundle bundle;
    public final SubWindowEntry subWindowEntry;

    public WindowCreationInfo(int displayWidth, int displayHeight, int appConfig, Bundle bundle,
            SubWindowEntry subWindowEntry) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.appConfig = appConfig;
        this.bundle = bundle;
        this.subWindowEntry = subWindowEntry;
    }
}
