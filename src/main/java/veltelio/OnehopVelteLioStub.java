/*
 * Binder endpoint that unpacks incoming transactions for its interface descriptor and dispatches
 * them to VelteLioService.VelteLioBinder methods. The constructor registers the descriptor so that
 * queryLocalInterface can return this object to callers in the same process. onTransact checks the
 * descriptor token on user transaction codes. It then reads each code's arguments in the order the
 * sender wrote them, calls the matching method and writes an empty success reply. Codes it does
 * not handle are passed to Binder's default handling.
 */
package veltelio;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.pcassistant.adapter.veltelio.VelteLioService;

/**
 * 魔幻窗 Binder 接口桩
 */
public abstract class OnehopVelteLioStub extends Binder implements IInterface {
    public OnehopVelteLioStub() {
        // Binds the descriptor to this object; it must be the same string that onTransact enforces
        // and reports.
        this.attachInterface(this, "com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // 用户事务码需校验接口描述符
        if (code >= 1 && code <= 16777215) {
            // 1 through 16777215 is Binder's user transaction range, FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION. enforceInterface throws SecurityException when the token
            // written by the caller does not match.
            data.enforceInterface("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
        }
        Bundle bundle = null;
        switch (code) {
            case 1: {
                // Every case casts this to VelteLioService.VelteLioBinder, so any other
                // subclass fails with ClassCastException.
                VelteLioCallback callback = VelteLioCallback.Stub.asInterface(data.readStrongBinder());
                ((VelteLioService.VelteLioBinder) this).registerCallback(callback);
                reply.writeNoException();
                return true;
            }
            case 2: {
                ((VelteLioService.VelteLioBinder) this).unRegisterCallback(
                        VelteLioCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 3: {
                // The message type is read before the string, matching the order in which the
                // caller writes them; swapping the reads would misparse the parcel.
                int msgType = data.readInt();
                String content = data.readString();
                ((VelteLioService.VelteLioBinder) this).sendDeviceMsg(content, msgType);
                reply.writeNoException();
                return true;
            }
            case 4: {
                // The first int is read and ignored. The second is a presence flag, so a zero flag
                // passes null to sendBundle instead of a Bundle.
                data.readInt();
                if (data.readInt() != 0) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                }
                ((VelteLioService.VelteLioBinder) this).sendBundle(bundle);
                reply.writeNoException();
                return true;
            }
            case 5: {
                // The message type comes first, then createTypedArrayList reads a length-prefixed
                // list of Uri values; a written length of -1 yields null.
                int msgType2 = data.readInt();
                ((VelteLioService.VelteLioBinder) this).sendFileMsg(msgType2,
                        data.createTypedArrayList(Uri.CREATOR));
                reply.writeNoException();
                return true;
            }
            case 1598968902: {
                // 接口描述符查询事务
                reply.writeString("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
                return true;
            }
            default:
                // Unknown codes go to Binder.onTransact, which returns false for codes it does not
                // handle itself.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
