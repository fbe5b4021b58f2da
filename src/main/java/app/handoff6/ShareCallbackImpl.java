/*
 * Receives callbacks from the uploader, the file transport manager and other collaborators for one
 * OneHopNfcShareManager. Each callback becomes a call on the manager's mTransport (onPacket,
 * onProgress, onConnect, onDisconnect or onFinish) or a message on its ShareHandler. It also holds
 * the upload progress index that FileTransportManager reads and resets.
 */
package app.handoff6;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;

import handoff.protocol.ChannelMessage;

import protocol.IndexMessage;
import protocol.Tag2;

import util.LogUtils;

public final class ShareCallbackImpl implements ShareCallback {
    public final OneHopNfcShareManager outer;

    /**
     * Index of the file the interrupted upload reached; FileTransportManager reads it once and
     * sets it back to 0.
     */
    public int progress;

    public ShareCallbackImpl(OneHopNfcShareManager oneHopNfcShareManager) {
        this.outer = oneHopNfcShareManager;
    }

    @Override // app.handoff6.ShareCallback
    public final void recvServerCancel(int nNFCShareIsCancel, int pcTriggerStatus) {
        String str = OneHopNfcShareManager.TAG;
        TextHelper.logDebugFiveParts(" +++ recvServerCancelRequest isCancel : ", nNFCShareIsCancel, " ; pcStatus :", pcTriggerStatus, str);
        Handler shareHandler = this.outer.mHandler;
        if (shareHandler == null) {
            Log.e(str, "recvServerCancelRequest :mHandler is null");
            return;
        }
        shareHandler.removeMessages(7);
        this.outer.mHandler.sendEmptyMessage(7);
        if (nNFCShareIsCancel == 1) {
            if (pcTriggerStatus == 1) {
                OneHopNfcShareManager.cancelFileUpload(this.outer);
            } else {
                LogUtils.logInfo(str, "+++ Handoff CancelDownloadFile enter! +++ ");
                FileTransportManager instance = FileTransportManager.getInstance();
                Handler handler = instance.handler;
                if (handler == null) {
                    Log.e("HandoffFileTransportNew", "mFileTransportHandler is null");
                    return;
                }
                Message obtainMessage = handler.obtainMessage(3);
                instance.handler.sendMessage(obtainMessage);
            }
        } else if (nNFCShareIsCancel == 2) {
            IndexMessage indexMessage = new IndexMessage();
            indexMessage.index = 1;
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("NFCShare_IS_CANCEL "), indexMessage.index, str);
            this.outer.mTransport.onPacket(indexMessage);
            OneHopNfcShareManager.cancelFileUpload(this.outer);
        } else {
            Log.e(str, " +++ nothing to deal this time! +++ ");
        }
    }

    @Override // app.handoff6.ShareCallback
    public final void sendTransportError(String errorMsg) {
        StringBuilder sb = new StringBuilder("sendTransportErrorNotify errorNum:");
        sb.append(-2);
        sb.append("  errorMsg:");
        sb.append(errorMsg);
        LogUtils.logInfo(OneHopNfcShareManager.TAG, sb.toString());
        Tag2 errorNotify = new Tag2();
        errorNotify.code = -2;
        errorNotify.text = errorMsg;
        this.outer.mTransport.onPacket(errorNotify);
    }

    @Override // app.handoff6.ShareCallback
    public final void onSendCmd(TlvItem cmd) {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "onSendCmdData: sendCmd");
        // cmd must be a ChannelMessage, or the cast throws ClassCastException.
        ChannelMessage channelMessage = (ChannelMessage) cmd;
        this.outer.mTransport.onProgress(channelMessage.connType, channelMessage.busiType, channelMessage.ctrlCode);
    }

    @Override // app.handoff6.ShareCallback
    public final void sendUiToast(String msg) {
        if (this.outer.mHandler == null) {
            Log.e(OneHopNfcShareManager.TAG, "sendUiToast :sHandler is null");
        } else if (msg == null || "".equals(msg)) {
            Log.e(OneHopNfcShareManager.TAG, "sendUiToast :msg is null");
        } else {
            Message obtainMessage = this.outer.mHandler.obtainMessage();
            obtainMessage.what = 11;
            obtainMessage.obj = msg;
            this.outer.mHandler.sendMessageDelayed(obtainMessage, 500);
        }
    }

    @Override // app.handoff6.ShareCallback
    public final void startViewActivity(Uri uri) {
        if (uri != null) {
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                uri.toString();
                LogUtils.checkModuleLoggable(OneHopNfcShareManager.TAG);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "image/*").addFlags(335544320);
                this.outer.mContext.startActivity(intent);
            } catch (ActivityNotFoundException unused) {
                Log.e(OneHopNfcShareManager.TAG, "startActivity exception");
            } finally {
                LogUtils.checkModuleLoggable(OneHopNfcShareManager.TAG);
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    @Override // app.handoff6.ShareCallback
    public final void onWifiP2pPhyChannel() {
        String str = OneHopNfcShareManager.TAG;
        LogUtils.logInfo(str, "onWifiP2pPhyChannelApplication");
        this.outer.mTransport.onDisconnect();
    }

    @Override // app.handoff6.ShareCallback
    public final void onWifiP2pPhyChannelRelease() {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "onWifiP2pPhyChannelRelease");
        this.outer.mTransport.onConnect();
    }

    @Override // app.handoff6.ShareCallback
    public final void onSendCmd(int ctrlCode, int connType, int businessType) {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "onSendCmd: ctrlCode " + ctrlCode + " connType " + connType);
        this.outer.mTransport.onProgress(connType, businessType, ctrlCode);
    }

    @Override // app.handoff6.ShareCallback
    public final void onSendCmdData(TlvItem cmd) {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "onSendCmdData");
        this.outer.mTransport.onPacket(cmd);
    }

    @Override // app.handoff6.ShareCallback
    public final int getProgress() {
        return this.progress;
    }

    @Override // app.handoff6.ShareCallback
    public final void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Drops the share in progress: the waiting flags are cleared and the transport is told the
     * share finished.
     */
    @Override // app.handoff6.ShareCallback
    public final void resetTransfer() {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "resetTransfer");
        this.outer.resetWaitingFlags();
        this.outer.mTransport.onFinish();
    }
}
