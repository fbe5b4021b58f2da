/*
 * Holds a deferred call to one of three SinkConnectionHandler intent methods, picked by kind: 0
 * starts discovery, 1 runs the pad active connect, and any other value runs the iconnect device
 * connect. SinkConnectionHandler keeps one as its pending action and replays it with the saved
 * intent.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Intent;

import java.util.function.Consumer;

public final class PadIntentAction implements Consumer {
    public final int kind;
    public final SinkConnectionHandler owner;

    public PadIntentAction(SinkConnectionHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                this.owner.startDiscovery((Intent) obj);
                return;
            case 1:
                this.owner.onPadActiveConnect((Intent) obj);
                return;
            default:
                this.owner.onIconnectConnectDevice((Intent) obj);
                return;
        }
    }
}
