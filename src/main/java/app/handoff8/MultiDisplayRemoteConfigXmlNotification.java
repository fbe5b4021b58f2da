/*
 * Carries one string of configuration XML in field 1 of TLV item 3585. CREATOR stores whatever
 * getString returns without parsing it, and writeTo passes the string back unchanged, so the
 * content is not checked here.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayRemoteConfigXmlNotification
 */
public final class MultiDisplayRemoteConfigXmlNotification extends TlvItem {

    private static final String TAG = "Handoff-MultiDisplayRemoteConfigXmlNotification";

    private static final int TYPE = 3585;

    public String configXml;

    @Override
    public int getTag() {
        return TYPE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            MultiDisplayRemoteConfigXmlNotification message
                    = new MultiDisplayRemoteConfigXmlNotification();
            message.configXml = ((TlvParcel) source).getString(1);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // A null destination is logged and the XML is not written.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putString(1, configXml);
    }
}
