/*
 * Base for decision result callbacks; the optional delegate lets a wrapper forward results onward.
 */
package app.decision;

import android.os.RemoteException;

import app.decision.ipc.DecisionCallback;

import java.util.Map;

public abstract class ResultCallback extends DecisionCallback.DecisionCallbackStub {
    public ResultCallback delegate;

    @Override
    public abstract void deliverResult(Map map) throws RemoteException;
}
