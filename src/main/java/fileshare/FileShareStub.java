/*
 * Receives binder calls for a two-call file-sharing interface and turns each into a message on the
 * shared FileTransportManager handler. The concrete subclass must be
 * HandoffFileTransportService.TransportBinder, because both calls cast this to it to get the
 * service Context. Each call checks that the caller holds the handoff file-transport permission
 * before posting, and the transfer itself happens later on the handler's thread. Every handled
 * call replies with no exception, whether its message was posted, refused or dropped.
 */
package fileshare;

import app.handoff2.FileInput;
import app.handoff2.FileTransportManager;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.service.handofffiletransport.HandoffFileTransportService;

import util.LogUtils;

public abstract class FileShareStub extends Binder implements IInterface {
    /**
     * Interface token that the client writes first; onTransact rejects call transactions whose
     * token differs, and INTERFACE_TRANSACTION returns it.
     */
    private static final String DESCRIPTOR = "com.huawei.pcassistant.aidl.FileShareInterface";

    static final int TRANSACTION_stopAllFile = 2;
    static final int TRANSACTION_transferSingleFile = 1;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public FileShareStub() {
        // Registers this object under DESCRIPTOR so that a same-process queryLocalInterface with
        // that token gets this object directly.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 and 2 fall in the call range and get the token check; INTERFACE_TRANSACTION lies
        // outside it and is answered without one.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_transferSingleFile:
                //传输单文件
                String type = data.readString();
                // Reads must match the order the caller wrote: type first, then path. The type is
                // only logged.
                String srcFile = data.readString();
                // 服务的 Context 来自外部的 HandoffFileTransportService
                Context context = ((HandoffFileTransportService.TransportBinder) this).getServiceContext();
                FileTransportManager mFileTransport;
                Message msg;
                if (context == null) {
                    Log.e("HandoffFileService", "mContext is null");
                    reply.writeNoException();
                    return true;
                }
                // A non-zero result means not granted (PERMISSION_GRANTED is 0). The reply still
                // reports success, so the caller cannot tell that the request was refused.
                if (context.checkCallingPermission("com.huawei.pcassistant.permission.HANDOFF_FILETRANSPORT_SERVICE") != 0) {
                    Log.e("HandoffFileService", "permission is not allowed");
                    reply.writeNoException();
                    return true;
                }
                LogUtils.logInfo("HandoffFileService", "transferSingleFile. type: " + type);
                FileInput info = new FileInput();
                info.path = srcFile;
                // The caller's type string is not used here; each request is submitted with the
                // fixed type 5.
                info.type = 5;
                info.callback = new HandoffFileTransportService.TransportCallback();
                // getInstance returns one shared manager, so both transactions post to the same
                // handler and a stop also reaches uploads queued by earlier calls.
                mFileTransport = FileTransportManager.getInstance();
                if (mFileTransport.handler == null) {
                    Log.e("HandoffFileTransport", "mFileTransportHandler is null");
                } else {
                    // Message 0 is the manager's single-file upload request. The transfer runs on
                    // the handler's thread, so this call returns before the file is sent. A null
                    // handler (no PC connected yet) drops the request with only a log line.
                    msg = mFileTransport.handler.obtainMessage(0, info);
                    mFileTransport.handler.sendMessage(msg);
                }
                reply.writeNoException();
                return true;
            case TRANSACTION_stopAllFile:
                //停止所有文件
                context = ((HandoffFileTransportService.TransportBinder) this).getServiceContext();
                // Same context and permission checks as the single-file call. The stop request
                // reads nothing from the parcel.
                if (context == null) {
                    Log.e("HandoffFileService", "mContext is null");
                    reply.writeNoException();
                    return true;
                }
                if (context.checkCallingPermission("com.huawei.pcassistant.permission.HANDOFF_FILETRANSPORT_SERVICE") != 0) {
                    Log.e("HandoffFileService", "permission is not allowed");
                    reply.writeNoException();
                    return true;
                }
                mFileTransport = FileTransportManager.getInstance();
                if (mFileTransport.handler == null) {
                    Log.e("HandoffFileTransport", "mFileTransportHandler is null");
                } else {
                    // Message 2 cancels the upload: the queue is cleared and the running upload closed.
                    msg = mFileTransport.handler.obtainMessage(2);
                    mFileTransport.handler.sendMessage(msg);
                }
                reply.writeNoException();
                return true;
        }
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
