/*
 * Defines the callback interface a client process exposes, together with the proxy used to call it
 * across processes. asInterface returns the local object when the binder lives in this process and
 * otherwise wraps the binder in CallbackProxy. Each of the proxy's four methods writes the
 * interface token, marshals its arguments in a fixed order, sends one blocking transaction with
 * its own request code and rethrows any exception from the reply. Nullable parcelables go through
 * ParcelHelper, so the receiver can tell a missing object from a present one.
 */
package veltelio;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IOnehopCallback2 extends IInterface {

    abstract class CallbackStub extends Binder implements IOnehopCallback2 {

        /**
         * Returns null for a null binder and the local implementation when queryLocalInterface
         * finds one of this type. In every other case, including a local object of an unrelated
         * type, it returns a new CallbackProxy.
         */
        public static IOnehopCallback2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IOnehopCallback2)) {
                return new CallbackProxy(iBinder);
            }
            return (IOnehopCallback2) queryLocalInterface;
        }

        public static final class CallbackProxy implements IOnehopCallback2 {

            public IBinder remote;

            public CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onCommand(int i, String payload) throws RemoteException {
                Parcel dataToSend = Parcel.obtain();
                Parcel dataToReceive = Parcel.obtain();
                try {
                    // The same descriptor string is used by asInterface and by every proxy method,
                    // so all of these strings must change together.
                    dataToSend.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
                    dataToSend.writeInt(i);
                    dataToSend.writeString(payload);
                    final int REQUEST_CODE = 1;
                    remote.transact(REQUEST_CODE, dataToSend, dataToReceive, 0);
                    dataToReceive.readException();
                } finally {
                    dataToReceive.recycle();
                    dataToSend.recycle();
                }
            }

            @Override
            public final void onDataReceived(byte[] bytes, int offset, int length) throws RemoteException {
                Parcel dataToSend = Parcel.obtain();
                Parcel dataToReceive = Parcel.obtain();
                try {
                    dataToSend.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
                    // The array is sent whole, and offset and length travel as two separate ints
                    // after it, so the receiver gets every byte plus both ints.
                    dataToSend.writeByteArray(bytes);
                    dataToSend.writeInt(offset);
                    dataToSend.writeInt(length);
                    final int REQUEST_CODE = 2;
                    remote.transact(REQUEST_CODE, dataToSend, dataToReceive, 0);
                    dataToReceive.readException();
                } finally {
                    dataToReceive.recycle();
                    dataToSend.recycle();
                }
            }

            @Override
            public final void onDragPreview(Bitmap bitmap) throws RemoteException {
                Parcel dataToSend = Parcel.obtain();
                Parcel dataToReceive = Parcel.obtain();
                try {
                    dataToSend.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
                    // Uses the same leading layout as onCommand, an int followed by a string, here
                    // with a fixed code and a null string. The bitmap is then appended behind a
                    // presence flag.
                    final int DRAG_IMAGE = 26;
                    dataToSend.writeInt(DRAG_IMAGE);
                    dataToSend.writeString(null);
                    ParcelHelper.writeNullableParcelable(dataToSend, bitmap);
                    final int REQUEST_CODE = 3;
                    remote.transact(REQUEST_CODE, dataToSend, dataToReceive, 0);
                    dataToReceive.readException();
                } finally {
                    dataToReceive.recycle();
                    dataToSend.recycle();
                }
            }

            @Override
            public final void onFileDragged(int dragHashCode, String dropPackageName, Uri uri, Bitmap bitmap, ClipData clipData) throws RemoteException {
                Parcel dataToSend = Parcel.obtain();
                Parcel dataToReceive = Parcel.obtain();
                try {
                    dataToSend.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
                    dataToSend.writeInt(dragHashCode);
                    dataToSend.writeString(dropPackageName);
                    // Three optional objects follow in a fixed order, each preceded by its own
                    // flag. For example, a null uri with a present bitmap writes 0, then 1 and the
                    // bitmap data.
                    ParcelHelper.writeNullableParcelable(dataToSend, uri);
                    ParcelHelper.writeNullableParcelable(dataToSend, bitmap);
                    ParcelHelper.writeNullableParcelable(dataToSend, clipData);
                    // Each method has its own code (1, 2, 3 or 5), and that code is what
                    // identifies the method to the receiver.
                    final int REQUEST_CODE = 5;
                    remote.transact(REQUEST_CODE, dataToSend, dataToReceive, 0);
                    dataToReceive.readException();
                } finally {
                    dataToReceive.recycle();
                    dataToSend.recycle();
                }
            }
        }
    }

    void onCommand(int i, String payload) throws RemoteException;

    void onDataReceived(byte[] bytes, int offset, int length) throws RemoteException;

    void onDragPreview(Bitmap bitmap) throws RemoteException;

    void onFileDragged(int dragHashCode, String dropPackageName, Uri uri, Bitmap bitmap, ClipData clipData) throws RemoteException;

    final class ParcelHelper {
        /**
         * Writes 1 followed by the object's own parcel data when the object is present, or a
         * single 0 when it is null. The reader checks that int before reading an object, as
         * OnehopSdkStub does for ClipData.
         */
        public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, 0);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
