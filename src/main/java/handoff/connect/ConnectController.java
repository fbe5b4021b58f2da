/*
 * Shared base for the ways of connecting to a paired device. Each instance owns a HandlerThread
 * whose ConnectHandler turns delayed timeout messages into failed auth results. Subclasses
 * implement startConnect and may supply a cancel bundle through createAuthBundle. Outcomes end in
 * notifyAuthResult, which clears the auth timeout, posts message 34 with the result, request id
 * and continue flag to the owning PcLogic handler, and drops the callback. authHandlers maps
 * result codes to AuthCallback objects that subclasses look up.
 */
package handoff.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.connect.HandoffCallback;

import app.handoff2.TextHelper;

import handoff.auth2.HandoffDeviceAuthManager;

import handoff5.PcLogic;

import app.handoff5.PhoneConnStateMachine;

import handoff5.FenneTraPairInfo;

import util.CommUtils;

import util.LogUtils;

import java.util.HashMap;
import java.util.Optional;

public abstract class ConnectController {
    public ConnectCallback callback;
    /**
     * This is a raw map keyed by boxed int result codes. The shown subclasses fill it in their
     * constructors, and lookups must use matching Integer keys.
     */
    public HashMap authHandlers = new HashMap<>(16);
    public HandlerThread thread;
    
    public interface ConnectCallback {}
    
    public interface AuthCallback {
        void onAuthResult();
    }
    
    public final class ConnectHandler extends Handler {
        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
              Log.e("Handoff-HandoffConnect", "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg.what:"), msg.what, "Handoff-HandoffConnect");
            int w = msg.what;
            switch (w) {
                // What 1 is the auth timeout and is reported as -132, and what 2 is reported as
                // -135. When the message's obj is a String, it is passed on as the network id.
                case 1:
                    Log.e("Handoff-HandoffConnect", "device auth timeout");
                    handleTimeout(ConnectController.this, msg, -132);
                    return;
                case 2:
                    Log.e("Handoff-HandoffConnect", "device manager connect timeout, auth fail");
                    handleTimeout(ConnectController.this, msg, -135);
                    return;
                default:
                    Log.w("Handoff-HandoffConnect", "unknown connect message.");
                    return;
            }
        }
    }
    
    /**
     * When the state machine runs this, the pending auth is cancelled and result 9 is reported
     * with the continue flag set.
     */
    public PhoneConnStateMachine.Callback timeoutListener = new PhoneConnStateMachine.Callback() {
        @Override
        public final void execute() {
            ConnectController.this.cancelAuth();
            ConnectController.this.notifyAuthResult(null, 9, true);
        }
    };
    
    public Context context;
    public FenneTraPairInfo pairInfo;
    public String address;
    public ConnectHandler handler;
    
    public ConnectController(Context context, FenneTraPairInfo pairInfo, String address) {
        this.pairInfo = pairInfo;
        this.address = address;
        this.context = context;
        // The thread is started before getLooper is called, because a HandlerThread's looper
        // exists only once the thread runs.
        thread = new HandlerThread("HandoffConnect");
        thread.start();
        handler = new ConnectHandler(thread.getLooper());
    }
    
    /**
     * Any further queued messages with the same what are removed before reporting, so a burst of
     * the same timeout produces one result.
     */
    public static void handleTimeout(ConnectController ctl, Message msg, int authResult) {
        Handler hlr = ctl.handler;
        if (hlr != null) {
            hlr.removeMessages(msg.what);
        }
        Object obj = msg.obj;
        if (obj instanceof String) {
            ctl.notifyAuthResult((String) obj, authResult, false);
        } else {
            ctl.notifyAuthResult(null, authResult, false);
        }
    }
    
    public void notifyAuthResult(String networkId, int authResult, boolean cont) {
        LogUtils.logInfo("Handoff-HandoffConnect", TextHelper.buildStringIntString("notify deviceManager auth result:", authResult, ", networkId:")
            .append(CommUtils.maskNetworkId(networkId)).toString());
        Handler hlr = handler;
        if (hlr != null) {
            hlr.removeMessages(1);
        }
        ConnectCallback cb = callback;
        if (cb != null) {
            // The callback must be a HandoffCallback whose owner is a PcLogic. Any other object
            // makes these casts throw ClassCastException.
            HandoffCallback hcb = (HandoffCallback) cb;
            PcLogic owner = (PcLogic) hcb.owner;
            final int requestId = hcb.requestId;
            Message msg = owner.handler.obtainMessage();
            msg.what = 34;
            msg.arg1 = authResult;
            msg.arg2 = requestId;
            // obj carries the continue flag as a boxed Boolean. arg1 holds the authResult exactly
            // as this method received it.
            msg.obj = cont;
            owner.handler.sendMessage(msg);
        } 
        // The callback is cleared after the first result, so later results in the same attempt
        // reach no owner.
        callback = null;
    }
    
    public abstract void startConnect(String networkId, int onlineState);
    
    /**
     * This calls authenticateDevice with the subclass's cancel bundle and a null callback. With
     * the base createAuthBundle, the bundle passed is null.
     */
    public final void cancelAuth() {
        HandoffDeviceAuthManager.Holder.INSTANCE.authenticateDevice((Bundle) createAuthBundle().orElse(null), null);
    }
    
    public Optional<Bundle> createAuthBundle() {
        return Optional.empty();
    }
}
