// Stand-in for the quick-feedback (QRB) SDK's trigger API (not served off the phone): trigger modes
package com.huawei.qrb.api;

public final class QRBMode {
    private QRBMode() {
    }

    public enum Type {
        INSTANT,
        SCROLL_LR,
        SCROLL_UD
    }
}
