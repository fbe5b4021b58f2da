// Stand-in for the quick-feedback (QRB) SDK's trigger API (not served off the phone): user events that drive a trigger
package com.huawei.qrb.trigger;

public enum Event {
    INSTANT,
    TIME_TICK,
    CLICK,
    SLIDE_UP,
    SLIDE_DOWN,
    SLIDE_LEFT,
    SLIDE_RIGHT
}
