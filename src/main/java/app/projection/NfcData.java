package app.projection;

import android.text.TextUtils;

/**
 * What a TV's NFC tag (or a HiTag touch) hands to the projection: the request type, the TV's
 * indication (its id or address), the tag serial, the security token and the model code. Type 2
 * tags carry the full information; type 1 requests (a plain tag on the TV) carry only the tag
 * serial.
 */
public final class NfcData {
    public final int type;

    public final String tvIndication;

    public final String nfcSn;

    public final String secToken;

    public final String nfcModel;

    public NfcData(int type, String tvIndication, String nfcSn, String secToken, String nfcModel) {
        this.type = type;
        this.tvIndication = tvIndication == null ? "" : tvIndication;
        this.nfcSn = nfcSn == null ? "" : nfcSn;
        this.secToken = secToken == null ? "" : secToken;
        this.nfcModel = nfcModel == null ? "" : nfcModel;
    }

    /**
     * Only a full (type 2) tag with a serial identifies a TV that may already be paired.
     */
    public boolean isInfoValide() {
        return type == 2 && !TextUtils.isEmpty(nfcSn);
    }
}
