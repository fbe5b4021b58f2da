// Stand-in for the quick-feedback (QRB) SDK's trigger API (not served off the phone): slide trigger
package com.huawei.qrb.trigger;

public final class SlideTrigger {
    private SlideTrigger() {
    }

    public enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }
}
