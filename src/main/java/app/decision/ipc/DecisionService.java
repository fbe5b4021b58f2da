/*
 * Defines the service interface for requesting a decision, along with a proxy that sends the
 * parameter map and a callback binder in one synchronous transaction. The result does not come
 * back in the reply; the service calls back later through the passed binder. asInterface chooses
 * between the local implementation and the proxy.
 */
package app.decision.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

// 业务管控接口
public interface DecisionService extends IInterface {
    // 业务管控
    // @param appParam 参数
    // @param callback 回调方法
    // @throws RemoteException exception
    void requestDecision(Map appParam, DecisionCallback callback) throws RemoteException;

    // Binder 存根
    abstract class DecisionServiceStub extends Binder implements DecisionService {
        /**
         * Token that the service side checks; it must match there exactly.
         */
        private static final String DESCRIPTOR = "com.huawei.common.service.IDecision";

        private static final int REQUEST_DECISION = 1;

        /**
         * Returns null for a null binder, the local object when one is registered under
         * DESCRIPTOR, and a proxy otherwise.
         */
        public static DecisionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof DecisionService)) {
                return (DecisionService) iIn;
            }

            return new DecisionServiceProxy(obj);
        }

        public static final class DecisionServiceProxy implements DecisionService {

            /**
             * Zero flags make transact synchronous, so it blocks until the service replies.
             */
            private static final int FLAG_NONE = 0X00000000;

            public IBinder remote;

            public DecisionServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void requestDecision(Map decisionParam, DecisionCallback decisionCallback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The map is written first, so the service must read it before the callback
                    // binder.
                    data.writeMap(decisionParam);
                    // The callback must be a DecisionCallbackStub because it is cast before being
                    // written; sending it as a strong binder lets the service invoke deliverResult
                    // in this process later.
                    DecisionCallback.DecisionCallbackStub stub =
                            (DecisionCallback.DecisionCallbackStub) decisionCallback;
                    data.writeStrongBinder(stub);

                    this.remote.transact(REQUEST_DECISION, data, reply, FLAG_NONE);
                    // Only the exception header is read, because the decision itself arrives
                    // through the callback.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
