/*
 * Runs one SinkCoAuthManager action for a CoAuthHandler message. The action is picked by the id
 * fixed at construction, not by the message. The handler's table binds what 1 to id 0, what 2 to
 * id 1, what 3 to id 2 and what 4 to id 3, so ids 2 and 3 both reconnect the co-auth service. Id 1
 * runs the bounded retry using the manager's retryCount.
 */
package handoff.cauth;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.adapter.dft.DftReporter;

import logging.Logger;

import java.util.function.Consumer;

public final class MessageConsumer implements Consumer<Message> {
    public final SinkCoAuthManager manager;
    public final int id;

    public MessageConsumer(SinkCoAuthManager manager, int id) {
        this.id = id;
        this.manager = manager;
    }

    @Override
    public final void accept(Message message) {
        switch (id) {
            case 0:
                // sendInitResult sends nothing when the manager has no session.
                manager.sendInitResult(1);
                break;
            case 1:
                Object obj = message.obj;
                // When obj is not an Integer, nothing is retried or reported.
                if (obj instanceof Integer) {
                    SinkCoAuthManager coAuthManager = manager;
                    int intValue = ((Integer) obj).intValue();
                    if (intValue == 17) {
                        coAuthManager.sendInitResult(17);
                        Logger.info("Handoff-SinkCoAuthManager", "current device coauth service not supported.");
                    } else {
                        // Every failure code except 17 increments the shared retryCount. Starting
                        // from 0, failures one to three schedule what 4 after 100 ms, which the
                        // table routes to a reconnect. The fourth failure sends its own code as
                        // the init result.
                        int i = coAuthManager.retryCount + 1;
                        coAuthManager.retryCount = i;
                        if (i <= 3) {
                            Handler handler = coAuthManager.handler;
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 4;
                                msg.obj = null;
                                coAuthManager.handler.sendMessageDelayed(msg, 100L);
                            } else {
                                Log.e("Handoff-SinkCoAuthManager",
                                        "sendMessageDelayToHandler: obtainMessage get null: msgId 4");
                            }
                        } else {
                            coAuthManager.sendInitResult(intValue);
                        }
                        // The failure is reported whether a retry was scheduled or retries ran
                        // out.
                        DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010005, 1);
                    }
                }
                break;
            case 2:
                SinkCoAuthManager.connectCoAuthService(manager);
                break;
            default:
                SinkCoAuthManager.connectCoAuthService(manager);
                break;
        }
    }
}
