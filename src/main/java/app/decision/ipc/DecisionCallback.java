/*
 * Defines the callback that receives a decision result map, together with a receiving-side Binder
 * stub that checks the interface token, reads the map from the incoming parcel and passes it to
 * deliverResult.
 */
package app.decision.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

// 接收业务管控结果的回调接口
public interface DecisionCallback extends IInterface {
    // 业务接收回调
    // @param callbackParam 参数
    // @throws RemoteException exception
    void deliverResult(Map callbackParam) throws RemoteException;

    // Binder 存根
    abstract class DecisionCallbackStub extends Binder implements DecisionCallback {
        private static final String DESCRIPTOR = "com.huawei.common.service.IDecisionCallback";

        private static final int DELIVER_RESULT = 1;

        public DecisionCallbackStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return the
            // object itself for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor so a caller can
                // check what this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case DELIVER_RESULT:
                    // Rejects a parcel whose token does not match DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The map is read with this class's loader so custom value types in it can be
                    // resolved; deliverResult then runs on the Binder thread that received the
                    // call.
                    Map decisionResult = data.readHashMap(this.getClass().getClassLoader());
                    this.deliverResult(decisionResult);
                    reply.writeNoException();
                    return true;
                    default:
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
