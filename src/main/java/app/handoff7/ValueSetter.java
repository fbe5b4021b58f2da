/*
 * Consumer that stores one value into a HandoffNotificationNotify, with the selector fixed at
 * construction choosing the field. Selector 0 sets tag from a String, 1 sets thumbnail, and any
 * other value sets icon from a byte array.
 */
package app.handoff7;

import app.handoff.message.HandoffNotificationNotify;

import java.util.Objects;
import java.util.function.Consumer;

public final class ValueSetter implements Consumer {
    public final int selector;
    public final HandoffNotificationNotify target;

    public ValueSetter(HandoffNotificationNotify handoffNotificationNotify, int selector) {
        this.selector = selector;
        this.target = handoffNotificationNotify;
    }

    @Override
    public final void accept(Object obj) {
        int selector = this.selector;
        HandoffNotificationNotify handoffNotificationNotify = this.target;
        switch (selector) {
            case 0:
                handoffNotificationNotify.tag = (String) obj;
                return;
            case 1:
                byte[] thumbnailBytes = (byte[]) obj;
                Objects.requireNonNull(handoffNotificationNotify);
                // Arrays are cloned, so later changes to the caller's array do not reach the
                // notify. A null array throws NullPointerException, and a value of the wrong type
                // throws ClassCastException.
                handoffNotificationNotify.thumbnail = (byte[]) thumbnailBytes.clone();
                return;
            default:
                byte[] iconBytes = (byte[]) obj;
                Objects.requireNonNull(handoffNotificationNotify);
                handoffNotificationNotify.icon = (byte[]) iconBytes.clone();
                return;
        }
    }
}
