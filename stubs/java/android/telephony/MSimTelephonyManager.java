// Stand-in for the phone's hidden framework class android.telephony.MSimTelephonyManager (not available off the phone): multi-SIM telephony.
package android.telephony;

public class MSimTelephonyManager {
    private static final MSimTelephonyManager DEFAULT = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return DEFAULT;
    }

    /** Number of phone slots; one slot here. */
    public int getPhoneCount() {
        return 1;
    }
}
