/*
 * Exposes a FileShareStub binder whose getServiceContext returns the running service, and it
 * defines a callback that only logs transfer events. The service reference is set in onCreate, so
 * before that point it is null. Each bind creates a new TransportBinder. The callback is a static
 * class and holds no link to the service.
 */
package com.huawei.pcassistant.service.handofffiletransport;

import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fileshare.FileShareStub;

import util.LogUtils;

public class HandoffFileTransportService extends Service {

    public HandoffFileTransportService service;

    @Override
    public void onCreate() {
        super.onCreate();
        // getServiceContext returns this field, so it gives null until onCreate has run.
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.checkModuleLoggable("HandoffFileService");
        return new TransportBinder();
    }

    public final class TransportBinder extends FileShareStub {
        /**
         * The service, once created; the permission checks run against it.
         */
        public Context getServiceContext() {
            return service;
        }
    }

    /**
     * Only start, success and failure produce log text; progress only checks loggability, and a
     * single-file success is ignored.
     */
    public static final class TransportCallback implements FileTransferCallback {
        @Override
        public void onStart(String filePath, int serviceType) {
            LogUtils.logInfo("HandoffFileService",
                "transport start filePath is " + filePath + " serviceType is " + serviceType);
        }

        @Override
        public void onProgress(String filePath, long transferTotalSize, long fileTotalSize, int filesTransferred,
            int filesInTransport) {
            LogUtils.checkModuleLoggable("HandoffFileService");
        }

        @Override
        public void onSingleSuccess(String filePath, int serviceType, int transportId, long currentFileSize) {
        }

        @Override
        public void onSuccess(String filePath, int serviceType, long realLength) {
            // The helper appends realLength to the built text before logging it under this tag.
            TextHelper.logDebugBuilderLong(new StringBuilder()
                    .append("transport success filePath is ").append(filePath).append(" serviceType is ")
                    .append(serviceType).append(" the realLength is "), realLength, "HandoffFileService");
        }

        @Override
        public void onResult(String filePath, int reason, int serviceType) {
            // onResult is logged as a transfer failure, with the reason and then the service type
            // appended.
            TextHelper.logDebugBuilderInt(new StringBuilder()
                    .append("transport fail filePath is ").append(filePath)
                    .append(" reason is ").append(reason).append(" serviceType is "), serviceType,
                    "HandoffFileService");
        }
    }
}
