/*
 * Report record for file transfers that serializes its six fields into a new JSONObject on each
 * toJson call.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileTransferEntry extends ReportEntry {
    public int mConnectMode;
    public String mExtensionType;
    public long mFileSize;
    public int mFileTransFail;
    public int mFileTransSuccess;
    public String mSchemeType;

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("schemeType", this.mSchemeType);
        result.put("extensionType", this.mExtensionType);
        result.put("fileSize", this.mFileSize);
        // Keys do not mirror field names: the transfer success and fail counts go out as
        // fileOperationSuccess and fileOperationFail.
        result.put("fileOperationSuccess", this.mFileTransSuccess);
        result.put("fileOperationFail", this.mFileTransFail);
        result.put("connectMode", this.mConnectMode);
        return result;
    }
}
