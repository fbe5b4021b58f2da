/*
 * Holds one mutable record of an API call: who called it, its result and cost, begin and end
 * timestamps for each connection stage, sizes and counters. All fields are public with defaults,
 * and a few setters assign them without checks. getDuration turns a begin and end pair into a
 * non-negative span or -1. toString joins most fields into a single text line.
 */
package app.onehop2;

import android.util.Log;

/**
 * Onehop API record object
 *
 */
public final class OnehopApiRecord {
    public String serviceName = "";   // Service Name
    public String packageName = "";   // Package name of the calling application
    public String version = "";       // OneHop API Version
    public String apiName = "";       // API Name
    public int result = 0;            // OneHop API result code
    public String ext = "";           // Extra result information
    public int costTime = 0;           // OneHop API time-consuming

    /**
     * These fields default to 0 or null, unlike the string fields above, which start as empty
     * strings.
     */
    public int businessType;
    public int actionType;
    public long brConnBegin;
    public long brConnEnd;
    public long authBegin;
    public long authEnd;
    public long p2pConnBegin;
    public long p2pConnEnd;
    public long fileTransferTimeBegin;
    public long fileTransferTimeEnd;
    public long e2eTimeBegin;
    public long e2eTimeEnd;
    public long nearbyBegin;
    public long nearbyEnd;
    public long offLineFileSize;
    public String peerId;
    public String appVersion;
    public String sdkName;
    public int callCount;
    public int eventCount;
    public long continuityConnectTime;
    public long sendTime;
    public long receiveTime;

    /**
     * Example: begin 100 and end 250 give 150. Both 0 give 0. Begin 0 and end 250 give -1 with a
     * warning. Begin 300 and end 250 give -50, which becomes -1.
     */
    public long getDuration(long beginTime, long endTime) {
        long duration;
        // A pair is accepted only if both values are 0 or both are positive; a single unset side
        // counts as invalid.
        if (beginTime == 0 && endTime == 0 || beginTime > 0 && endTime > 0) {
            duration = endTime - beginTime;
        } else {
            duration = -1;
            Log.w("Handoff-OnehopKitApiEntry", "beginTime: " + beginTime + "endTime: " + endTime);
        }

        // This catches an end before the begin, which passed the check above but gives a negative
        // difference.
        if (duration >= 0) {
            return duration;
        } else {
            return -1;
        }
    }

    /**
     * to string method.
     *
     * @return OneHopApiRecord string.
     */
    @Override
    public String toString() {
        // Labels and values are joined with no separator between entries; peerId, appVersion,
        // sdkName, the counters and the send and receive times are left out.
        return "packageName: " + packageName
                + "service: " + serviceName
                + "version: " + version
                + "apiName: " + apiName
                + "result: " + result
                + "ext: " + ext
                + "costTime: " + costTime
                + "businessType: " + businessType
                + "actionType: " + actionType
                + "offLineFileSize: " + offLineFileSize
                + "nearbyBegin: " + nearbyBegin
                + "nearbyEnd: " + nearbyEnd
                + "brConnBegin: " + brConnBegin
                + "brConnEnd: " + brConnEnd
                + "authBegin: " + authBegin
                + "authEnd: " + authEnd
                + "p2pConnBegin: " + p2pConnBegin
                + "p2pConnEnd: " + p2pConnEnd
                + "fileTransferTimeBegin: " + fileTransferTimeBegin
                + "fileTransferTimeEnd: " + fileTransferTimeEnd
                + "e2eTimeBegin: " + e2eTimeBegin
                + "e2eTimeEnd: " + e2eTimeEnd;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setFileTransferTimeBegin(long time) {
        this.fileTransferTimeBegin = time;
    }

    public void setFileTransferTimeEnd(long time) {
        this.fileTransferTimeEnd = time;
    }

    /**
     * Stores the size as given; nothing here rejects negative values.
     */
    public void setOffLineFileSize(long size) {
        this.offLineFileSize = size;
    }
}
