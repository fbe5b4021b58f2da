package app.decision;

import android.os.RemoteException;

import decisionapi.IDecisionCallback;

import java.util.Map;

public abstract class ResultCallback extends IDecisionCallback.Stub implements DecisionCallback {
    /**
     * Lets a wrapping callback pass the result on to another callback.
     */
    public ResultCallback delegate;

    @Override
    public abstract void deliverResult(Map map) throws RemoteException;
}
