/*
 * Subclasses SinkHandoffConnector without adding behavior, passing context and tag to the parent.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;

import app.handoff18.SinkHandoffConnector;

public final class SinkConnectionServer extends SinkHandoffConnector {
    public SinkConnectionServer(Context context, String tag) {
        super(context, tag);
    }

}
