package app.handoff6;

import android.net.Uri;

import app.tlv.TlvItem;

/**
 * What the file transport and the share views ask of the NFC share manager: commands and packets
 * for the peer, the Wi-Fi P2P channel, toasts, errors and the saved upload progress.
 */
public interface ShareCallback {
    void recvServerCancel(int nNFCShareIsCancel, int pcTriggerStatus);

    void sendTransportError(String errorMsg);

    void onSendCmd(TlvItem cmd);

    void onSendCmd(int ctrlCode, int connType, int businessType);

    void onSendCmdData(TlvItem cmd);

    void sendUiToast(String msg);

    void startViewActivity(Uri uri);

    void onWifiP2pPhyChannel();

    void onWifiP2pPhyChannelRelease();

    int getProgress();

    void setProgress(int progress);

    void resetTransfer();
}
