/*
 * Bound service base whose binding hands out a decision-listener binder; every lifecycle method is
 * final and only calls through to Service, so subclasses cannot override binding or lifecycle.
 */
package com.huawei.decision;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.decision.DecisionLog;
import app.decision.ipc.SubscribeDecisionListenerStub;

public abstract class AbstractDecisionReceiverService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        final int level = DecisionLog.logLevel;
        // A new anonymous stub is built on every bind, and none is kept in a field.
        SubscribeDecisionListenerStub binder = new SubscribeDecisionListenerStub() {};
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
