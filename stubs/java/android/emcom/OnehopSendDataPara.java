// Stand-in for the phone's hidden framework class android.emcom.OnehopSendDataPara (not available off the phone): parameters of a one-hop send.
package android.emcom;

public class OnehopSendDataPara {
    public String deviceId;
    public int type;
    public boolean encrypt;
    public String moduleName;
    public byte[] data;
    public int len;
    public boolean hasContinue;
    public String reservedInfo;
}
