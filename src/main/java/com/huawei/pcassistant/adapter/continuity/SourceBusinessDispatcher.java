package com.huawei.pcassistant.adapter.continuity;

import android.content.Context;
import android.util.Log;

import app.handoff.message.HandoffSinkBusinessResponse;

import app.handoff11.AppLogger;

import app.device.HandoffUtils;

import app.onehop2.ContinuityManager;

import util.LogUtils;

/**
 * Chooses the continuity business type from a sink response and passes it with maxFileSize to
 * ContinuityManager.
 */
public final class SourceBusinessDispatcher extends app.continuity.ContinuityConfig
{
    public int lastKnownType = -1;

    public final void dispatch(Context context, HandoffSinkBusinessResponse response)
    {
        // A null response leaves ContinuityManager untouched.
        if (response == null)
        {
            return;
        }

        setCollaborationValues(HandoffUtils.getPadCollaborationMaxValue(), response.collaborationValue);
        // Local pair: this phone's own reader and web values (bit 1: as a source), as the sink
        // pairs its own (bit 2: as a sink). Peer pair: the sink's reader and web values.
        setLocalPair(AppLogger.getSinkFlags(), AppLogger.getSinkStatus());
        setPeerPair(response.reader, response.web);
        ContinuityManager connectionManager = ContinuityManager.getInstance();
        boolean reader = false;
        boolean videoCapable = HandoffUtils.hasPadFeature(this.firstCollaborationValue, 1) && HandoffUtils.hasPadFeature(this.secondCollaborationValue, 1);
        BusinessType type;
        // Priority runs VIDEO, then READER, then WEB, then DEFAULT. VIDEO needs both feature
        // checks to pass and the current businessType to already be VIDEO.
        if (videoCapable && (connectionManager.businessType == BusinessType.VIDEO))
        {
            type = BusinessType.VIDEO;
        }
        else
        {
            if (getLocalPair().isPresent() && getPeerPair().isPresent())
            {
                // This requires bit 0x01 of the local first and bit 0x02 of the peer first. For example,
                // first values of 1 and 2 give true, and 3 and 3 also give true.
                reader = (((getLocalPair().get().first) & 0x01) == 1) && ((getPeerPair().get().first) & 0x02) == 2;
            }
            else
            {
                Log.w("HANDoff-SourceBusinessManager", "continuity config is null");
            }
            // Reader capability alone is not enough; the reader must also be in front.
            if (reader && connectionManager.isReaderFront())
            {
                type = BusinessType.READER;
            }
            else
            {
                boolean web = false;
                if (getLocalPair().isPresent() && getPeerPair().isPresent())
                {
                    // This is the same bit test as for reader, applied to the second values.
                    web = ((getLocalPair().get().second & 0x01) == 1) && ((getPeerPair().get().second & 0x02) == 2);
                }
                else
                {
                    Log.w("HANDoff-SourceBusinessManager", "continuity config is null");
                }
                if (web)
                {
                    type = BusinessType.WEB;
                }
                else
                {
                    type = BusinessType.DEFAULT;
                }
            }
        }
        LogUtils.logInfo("HANDoff-SourceBusinessManager", "getType: " + type);


        connectionManager.setContinuityBusiness(context,
                                        type,
                                        response.maxFileSize);
    }

    /**
     * Holds the shared SourceBusinessDispatcher instance.
     */
    public static final class SingletonHolder
    {
        /**
         * The JVM creates this once, on first access to the holder class.
         */
        public static final SourceBusinessDispatcher INSTANCE = new SourceBusinessDispatcher();
    }
}
