/*
 * Mutable, Serializable record of a peer device: address, id, name, layout type, result code,
 * audio flag, show id and one extra string. Each getter or setter reads or writes one field
 * directly, with no checks, so values come back exactly as set, null included.
 */
package app.notify;

import java.io.Serializable;

public final class HandoffDeviceInfo implements Serializable {
    private String mDevicesAddress;
    private String mDevicesId;
    private String mDevicesName;
    private String mLayoutType;
    /**
     * Unset ints stay 0 and the boolean stays false, because the constructor assigns nothing, so
     * an unset result code looks the same as a real 0.
     */
    private int mResultCode;
    private boolean mIsHasAudio;
    private int mShowId;
    /**
     * Reached only through getCyviNorData and setCyviNorData; the explicit null is the same
     * default an unassigned String would get.
     */
    private String mNfcData = null;

    /**
     * Fields are filled afterwards through the setters, which validate nothing.
     */
    public HandoffDeviceInfo() {
    }

    public String getDevicesAddress() {
        return this.mDevicesAddress;
    }

    public String getDevicesId() {
        return this.mDevicesId;
    }

    public String getDevicesName() {
        return this.mDevicesName;
    }

    /**
     * Returns null until setCyviNorData is called.
     */
    public String getCyviNorData() {
        return this.mNfcData;
    }

    public String getLayoutType() {
        return this.mLayoutType;
    }

    public int getShowId() {
        return this.mShowId;
    }

    public int getmResultCode() {
        return this.mResultCode;
    }

    public boolean isHasAudio() {
        return this.mIsHasAudio;
    }

    public void setCyviNorData(String nfcData) {
        this.mNfcData = nfcData;
    }

    public void setIsHasAudio(boolean hasAudio) {
        this.mIsHasAudio = hasAudio;
    }

    public void setmDevicesAddress(String devicesAddress) {
        this.mDevicesAddress = devicesAddress;
    }

    public void setmDevicesId(String devicesId) {
        this.mDevicesId = devicesId;
    }

    public void setmDevicesName(String devicesName) {
        this.mDevicesName = devicesName;
    }

    public void setmLayoutType(String layoutType) {
        this.mLayoutType = layoutType;
    }

    public void setmResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public void setmShowId(int showId) {
        this.mShowId = showId;
    }
}
