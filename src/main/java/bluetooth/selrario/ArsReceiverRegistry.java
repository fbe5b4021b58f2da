/*
 * Logs the result carried by a launch-app broadcast, then unregisters the receiver held in the
 * static fields. The registered flag and receiver field describe the current registration.
 * onReceive clears both under the class lock, so after one delivery the stored receiver is
 * released and the flag reads false.
 */
package bluetooth.selrario;

import app.handoff2.TextHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ArsReceiverRegistry
{
    /**
     * Cleared together with receiver in onReceive; when it is false, onReceive skips
     * unregistering.
     */
    public static AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * Instance passed to unregisterReceiver, then set to null once it has been unregistered.
     */
    public static ArsReceiverRegistry.LaunchAppResultReceiver receiver;

    public static final class LaunchAppResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both are needed, the context for unregistering and the intent for the extras, so a
            // null one ends the call without touching the registration.
            if (intent == null || context == null)
            {
                Log.e(ArsReceiverRegistry.LaunchAppResultReceiver.class.getSimpleName(),
                        "onReceive: intent or context is null.");
                return;
            }
            // Defaults to -1 when the extra is missing, including when the intent has no extras at
            // all.
            int result = intent.getIntExtra("result", -1);
            BaseBundle bundle = intent.getExtras();

            if (bundle == null)
            {
                TextHelper.logWarnStringInt("onReceive: bundle is null.result:",
                        result, ArsReceiverRegistry.LaunchAppResultReceiver.class.getSimpleName());
            }
            else
            {
                String reason = bundle.getString("reason");
                if (reason != null)
                {
                    // Replacing line breaks keeps the log entry on one line; for example,
                    // "busy\r\nretry" becomes "busy__retry".
                    reason = reason.replace("\n", "_").replace("\r", "_");
                }
                Log.i(ArsReceiverRegistry.LaunchAppResultReceiver.class.getSimpleName(),
                        TextHelper.startBuilder("onReceive:result:[").append(result)
                                .append("]; Reason:[").append(reason).append("]").toString());
            }

            // The flag is read and cleared inside the lock, so two deliveries that both run under
            // it cannot both unregister.
            synchronized (ArsReceiverRegistry.class)
            {
                Log.i(ArsReceiverRegistry.LaunchAppResultReceiver.class.getSimpleName(), "unRegisterArsStatusReceiver: unregister");
                if (ArsReceiverRegistry.registered.get())
                {
                    try
                    {
                        // Throws IllegalArgumentException if the receiver is not registered with
                        // this context; that is logged and both fields are still cleared.
                        context.unregisterReceiver(ArsReceiverRegistry.receiver);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.w(ArsReceiverRegistry.LaunchAppResultReceiver.class.getSimpleName(), "unRegisterArsStatusReceiver IllegalArgumentException");
                    }
                    ArsReceiverRegistry.receiver = null;
                    ArsReceiverRegistry.registered.set(false);
                }
            }
        }
    }
}
