/*
 * Report record for MDFS calls that serializes its fields to JSON; setting a trace id also sends a
 * trace notification for the MDFS business type.
 */
package model;

import com.huawei.android.app.HiTraceId;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;

import handoff.dfx.DfxManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MdfsEntry extends ReportEntry {
    public String mCalledInterfaceName;
    public int mConnectMode;
    public int mErrorCode;
    public int mMdfsBusinessErrorType;
    public int mMdfsServiceErrorType;
    public HiTraceId mTraceId;

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("traceId", this.mTraceId);
        result.put("calledInterfaceName", this.mCalledInterfaceName);
        result.put("mdfsServiceErrorType", this.mMdfsServiceErrorType);
        result.put("mdfsBusinessErrorType", this.mMdfsBusinessErrorType);
        // initMdfsServiceElapsedTime is written as a constant 0; no field holds it.
        result.put("initMdfsServiceElapsedTime", 0);
        result.put("errorCode", this.mErrorCode);
        result.put("connectMode", this.mConnectMode);
        return result;
    }

    public final void setTraceId(HiTraceId hiTraceId) {
        this.mTraceId = hiTraceId;
        // A null id only clears the field; a non-null one sends its chain id as lowercase hex, so
        // chain id 255 is sent as "ff".
        if (hiTraceId != null) {
            DfxManager.getInstance().sendHiTraceCmdNotification(Long.toHexString(this.mTraceId.getChainId()), CollaborationBussinessType.MDFS);
        }
    }
}
