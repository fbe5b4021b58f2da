/*
 * Holds a SystemControlManager and an Android Context as a ConnectController, in two final fields
 * set once by the constructor.
 */
package app.handoff6;

import android.content.Context;

public final class HandoffContextHolder implements ConnectController {
    public final Context context;
    public final SystemControlManager controller;

    public HandoffContextHolder(SystemControlManager systemControlManager, Context context2) {
        this.controller = systemControlManager;
        this.context = context2;
    }
}
