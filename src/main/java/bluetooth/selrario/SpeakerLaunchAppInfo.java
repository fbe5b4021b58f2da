/*
 * Holds device fields, and toString serializes them into a key=value message joined by '&'. Fixed
 * routing keys come first, then MAC, DT, an optional escaped HSN, DID, an optional SRC and IRMA.
 */
package bluetooth.selrario;

import android.text.TextUtils;
import android.util.Log;

public final class SpeakerLaunchAppInfo
{
    public String macAddress;

    public String serialNumber;

    public String source;

    public String deviceId;

    public String deviceType;

    public boolean irma;

    @Override
    public String toString()
    {
        Log.i(SpeakerLaunchAppInfo.class.getSimpleName(), "SpeakerLaunchAppInfo toString: build message info.");

        StringBuilder sb = new StringBuilder(1024);
        sb.append("AS").append('=').append("AppRouter");
        sb.append('&').append("TP").append('=').append("APP");
        sb.append('&').append("ACT").append('=').append(1);
        sb.append('&').append("PKG").append('=').append("com.huawei.hilink.framework");
        sb.append('&').append("ST").append('=').append("com.huawei.hilink.framework.fa.activity.FaSmartSpeakerActivity");
        // A null mac, type or device id is written as the text null by StringBuilder.
        sb.append('&').append("MAC").append('=').append(this.macAddress);
        sb.append('&').append("DT").append('=').append(this.deviceType);

        // HSN is left out when the serial number is null, empty, or 128 characters or longer.
        if (!TextUtils.isEmpty(this.serialNumber) && this.serialNumber.length() < 128)
        {
            sb.append('&').append("HSN").append('=');
            // Escape the separator characters of the message format
            StringBuilder escaped = new StringBuilder(this.serialNumber.length());
            for (int i = 0; i < this.serialNumber.length(); i++)
            {
                char ch = this.serialNumber.charAt(i);
                // For example, the serial A=B&C\D becomes A\=B\&C\\D.
                if (ch == '=' || ch == '&' || ch == '\\')
                {
                    escaped.append('\\');
                }
                escaped.append(ch);
            }
            sb.append(escaped.toString());
        }

        sb.append('&').append("DID").append('=').append(this.deviceId);
        // SRC uses the same length rule but is appended without escaping.
        if (!TextUtils.isEmpty(this.source) && this.source.length() < 128)
        {
            sb.append('&').append("SRC").append('=').append(this.source);
        }

        // Appended as true or false.
        sb.append('&').append("IRMA").append('=').append(this.irma);
        return sb.toString();
    }

    public SpeakerLaunchAppInfo()
    {
    }
}
