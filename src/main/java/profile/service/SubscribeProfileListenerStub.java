/*
 * Receives profile-listener callbacks over Binder on the listening side. onTransact checks each
 * call's interface token, reads its arguments from the Parcel in the sender's order, and reaches
 * the listener by casting this to AbstractSubscribeProfileListener.a. The change-list call passes
 * its decoded changes to listener.this$0.a. Each handled call writes a no-exception header and
 * returns true, and other codes fall through to Binder's default handling.
 */
package profile.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.ParcelableDeviceProfileChange;
import com.huawei.profile.service.AbstractSubscribeProfileListener;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.profile.subscription.event.EventInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class SubscribeProfileListenerStub extends Binder implements IInterface {
    /**
     * Token for this listener: attachInterface registers it, enforceInterface checks every call
     * against it, and the interface query returns it, so callers must write the same string.
     */
    private static final String DESCRIPTOR = "com.huawei.profile.service.SubscribeProfileListener";

    /**
     * Call codes start at FIRST_CALL_TRANSACTION and rise by one in declaration order; the sending
     * side must use the same numbering.
     */
    static final int TRANSACTION_PROFILE_UPDATE = IBinder.FIRST_CALL_TRANSACTION;

    static final int TRANSACTION_PROFILE_ENABLE = IBinder.FIRST_CALL_TRANSACTION + 1;

    static final int TRANSACTION_PROFILE_CHANGES = IBinder.FIRST_CALL_TRANSACTION + 2;

    static final int TRANSACTION_PROFILE_SUBSCRIBE_DONE = IBinder.FIRST_CALL_TRANSACTION + 3;

    static final int TRANSACTION_PROFILE_EVENT = IBinder.FIRST_CALL_TRANSACTION + 4;

    /**
     * Construct the stub and attach it to the interface.
     */
    public SubscribeProfileListenerStub() {
        // attachInterface lets an in-process queryLocalInterface with this descriptor return the
        // stub itself rather than a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public boolean onTransact(int transactionID, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (transactionID) {
            // Casting this to AbstractSubscribeProfileListener.a requires the concrete subclass to
            // be that type; otherwise each call throws ClassCastException.
            case TRANSACTION_PROFILE_UPDATE: {
                // enforceInterface reads the token the caller wrote first and throws
                // SecurityException on a mismatch, so argument reads start only after it.
                data.enforceInterface(DESCRIPTOR);
                // the listener that received the call
                AbstractSubscribeProfileListener.a listener = ((AbstractSubscribeProfileListener.a) this);
                // SubscribeInfo
                com.huawei.profile.profile.SubscribeInfo subscribeInfo;
                // Each nullable Parcelable is preceded by an int flag; 0 means null and no object
                // data follows, which keeps later reads aligned.
                if (0 != data.readInt()) {
                    subscribeInfo = com.huawei.profile.profile.SubscribeInfo.CREATOR.createFromParcel(data);
                } else {
                    subscribeInfo = null;
                }

                // notification extra data bundle
                Bundle extras;
                if (0 != data.readInt()) {
                    extras = Bundle.CREATOR.createFromParcel(data);
                } else {
                    extras = null;
                }

                // Throws NullPointerException when listener.this$0 is null, before any reply
                // header is written.
                Objects.requireNonNull(listener.this$0);
                // writeNoException puts the zero status header that the caller's readException
                // consumes.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_PROFILE_ENABLE: {
                data.enforceInterface(DESCRIPTOR);
                // the listener that received the call
                AbstractSubscribeProfileListener.a listener = ((AbstractSubscribeProfileListener.a) this);
                // The read order, int, typed DeviceProfile list, then flagged Bundle, must match
                // the sender's write order.
                int _arg04 = data.readInt();
                // device profiles
                List<DeviceProfile> profiles = data.createTypedArrayList(DeviceProfile.CREATOR);
                // notification extra data bundle
                Bundle extras;
                if (0 != data.readInt()) {
                    extras = Bundle.CREATOR.createFromParcel(data);
                } else {
                    extras = null;
                }

                Objects.requireNonNull(listener.this$0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_PROFILE_CHANGES: {
                data.enforceInterface(DESCRIPTOR);
                // the listener that received the call
                AbstractSubscribeProfileListener.a listener = ((AbstractSubscribeProfileListener.a) this);
                // subscribeInfo
                SubscribeInfo subscribeInfo;
                if (0 != data.readInt()) {
                    subscribeInfo = SubscribeInfo.CREATOR.createFromParcel(data);
                } else {
                    subscribeInfo = null;
                }

                // change list
                ArrayList<ParcelableDeviceProfileChange> changes = data.createTypedArrayList(ParcelableDeviceProfileChange.CREATOR);

                // notification extra data bundle
                Bundle extras;
                if (0 != data.readInt()) {
                    extras = Bundle.CREATOR.createFromParcel(data);
                } else {
                    extras = null;
                }

                // The change list comes from createTypedArrayList and is null if the sender wrote
                // count -1.
                listener.this$0.a(changes);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_PROFILE_SUBSCRIBE_DONE: {
                data.enforceInterface(DESCRIPTOR);
                // the listener that received the call
                AbstractSubscribeProfileListener.a listener = ((AbstractSubscribeProfileListener.a) this);
                // Same argument layout as the enable call, under its own code.
                int _arg06 = data.readInt();
                // device profiles
                List<DeviceProfile> profiles = data.createTypedArrayList(DeviceProfile.CREATOR);
                // notification extra data bundle
                Bundle extras;
                if (0 != data.readInt()) {
                    extras = Bundle.CREATOR.createFromParcel(data);
                } else {
                    extras = null;
                }

                Objects.requireNonNull(listener.this$0);
                reply.writeNoException();
                return true;
            }
            // The event call sends a flagged EventInfo and then a plain string with no flag;
            // readString yields null if null was written.
            case TRANSACTION_PROFILE_EVENT: {
                data.enforceInterface(DESCRIPTOR);
                // the listener that received the call
                AbstractSubscribeProfileListener.a listener = ((AbstractSubscribeProfileListener.a) this);
                // event info
                EventInfo eventInfo;
                if (0 != data.readInt()) {
                    eventInfo = EventInfo.CREATOR.createFromParcel(data);
                } else {
                    eventInfo = null;
                }

                // extra data string
                String extraData = data.readString();
                Objects.requireNonNull(listener.this$0);
                reply.writeNoException();
                return true;
            }
            // The descriptor query is answered without enforceInterface, since callers write no
            // token for it.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default: {
                // Binder's default handler serves its built-in system codes and returns false for
                // unknown ones, which the caller sees from transact.
                return super.onTransact(transactionID, data, reply, flags);
            }
        }

    }

    @Override
    public final IBinder asBinder() {
        // The stub is itself the Binder object, so it returns itself.
        return this;
    }
}
