/*
 * Turns result codes that other processes deliver through call() into error packets for a business
 * callback, using a short-lived worker thread for each call. For method "appLock", call() reads
 * resultCode and businessType from the extras, starts a new HandlerThread and posts message 1 with
 * both values to a CoAuthHandler on it. The handler either maps the pair to an error code sent as
 * an IntMessage through the static sBusinessCallback, or for 274 asks the static
 * sHandoffCoAuthManagerNew to connect and send auth. It then quits its own looper. Nothing in this
 * class assigns the two static fields, so a packet is only logged when they are null.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import app.handoff2.TextHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.service.ServiceCallback;

import protocol.IntMessage;

import util.LogUtils;

public class HandoffCoAuthProvider extends ContentProvider {
    private static final String LOG_TAG = "HandoffCoAuthProvider";

    /**
     * Shared by all provider instances; when it is null, sendErrorCode only logs and the code is
     * dropped.
     */
    public static ServiceCallback sBusinessCallback;

    public static HandoffCoAuthManagerNew sHandoffCoAuthManagerNew;

    /**
     * Holds only the thread from the latest "appLock" call; each call overwrites it and
     * coAuthHandler.
     */
    public HandlerThread myHandlerThread;

    public CoAuthHandler coAuthHandler;

    @Override
    public boolean onCreate() {
        LogUtils.logInfo(LOG_TAG, "onCreate");
        return false;
    }

    @Override
    public Bundle call(String arg, String url, Bundle bundle) {
        Bundle response = new Bundle();
        // The caller always gets this empty Bundle back, even on success; results leave only
        // through sBusinessCallback.
        if (arg == null || bundle == null) {
            Log.e(LOG_TAG, "method or extras is null");
            return response;
        }

        // Bundle.getInt returns 0 for a missing key, so a missing resultCode reads as 0, which
        // sends nothing, and a missing businessType reads as 0.
        int resultCode = bundle.getInt("resultCode");
        int businessType = bundle.getInt("businessType");
        LogUtils.logInfo(LOG_TAG, "receive call result : " + resultCode);
        if ("appLock".equals(arg)) {
            // Each call gets its own thread, which the handler stops after its single message, so
            // repeated calls do not leave threads running.
            HandlerThread handlerThread = new HandlerThread("coauth-provider-thread");
            handlerThread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            handlerThread.start();
            CoAuthHandler handler = new CoAuthHandler(handlerThread.getLooper());
            myHandlerThread = handlerThread;
            coAuthHandler = handler;
            if (handler != null) {
                // arg1 carries resultCode and arg2 carries businessType, which is how
                // handleMessage unpacks them.
                Message msg = Message.obtain(handler, 1);
                msg.arg1 = resultCode;
                msg.arg2 = businessType;
                msg.sendToTarget();
            } else {
                Log.e(LOG_TAG, "send begin execute message error");
            }
        }

        return response;
    }

    /**
     * Wraps errorCode in an IntMessage and passes it to sBusinessCallback.onPacket.
     */
    public static void sendErrorCode(HandoffCoAuthProvider handoffCoAuthProvider, int errorCode) {
        LogUtils.logInfo(LOG_TAG, "send pc error code is " + errorCode);
        IntMessage intMessage = new IntMessage();
        intMessage.value = errorCode;
        if (sBusinessCallback != null) {
            sBusinessCallback.onPacket(intMessage);
        } else {
            Log.e(LOG_TAG, "sBusinessCallback is null");
        }
    }

    public final class CoAuthHandler extends Handler {
        public CoAuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TextHelper.logDebugStringInt("CoAuthHandler handleMessage: ", msg.what, LOG_TAG);
            switch (msg.what) {
                case 1 :
                    int resultCode = msg.arg1;
                    int businessType = msg.arg2;
                    TextHelper.logDebugFiveParts("receive call result : ", resultCode, ", businessType : ", businessType,
                            LOG_TAG);
                    // Each listed code reports only for one businessType and sends nothing
                    // otherwise; for example 264 with type 0 sends -103 but with type 1 sends
                    // nothing. An unlisted code such as 5 sends -199 for any type.
                    switch (resultCode) {
                        // Zero is the only code that is ignored for every business type.
                        case 0 :
                            break;
                        case 264 :
                        case 267 :
                        case 270 :
                        case 283 :
                            if (businessType == 0) {
                                sendErrorCode(HandoffCoAuthProvider.this, -103);
                            }
                            break;
                        case 520 :
                            if (businessType == 0) {
                                sendErrorCode(HandoffCoAuthProvider.this, -108);
                            }
                            break;
                        case -1004 :
                            if (businessType == 1) {
                                sendErrorCode(HandoffCoAuthProvider.this, -111);
                            }
                            break;
                        case -1003 :
                            if (businessType == 1) {
                                sendErrorCode(HandoffCoAuthProvider.this, 100);
                            }
                            break;
                        case -1002 :
                            if (businessType == 1) {
                                sendErrorCode(HandoffCoAuthProvider.this, -107);
                            }
                            break;
                        case -1001 :
                            if (businessType == 1) {
                                sendErrorCode(HandoffCoAuthProvider.this, -106);
                            }
                            break;
                        // 274 sends no error code; it reconnects the manager and then sends auth,
                        // in that order.
                        case 274 :
                            if (sHandoffCoAuthManagerNew != null) {
                                sHandoffCoAuthManagerNew.connectCoAuthService();
                                sHandoffCoAuthManagerNew.sendAuthToPc();
                            } else {
                                Log.w(LOG_TAG, "sHandoffCoAuthManagerNew is null!");
                            }
                            break;
                        default :
                            sendErrorCode(HandoffCoAuthProvider.this, -199);
                            break;
                    }
                    // getLooper() is this handler's own looper, the thread created by the call
                    // that posted the message. quitSafely still delivers messages already due
                    // before it stops.
                    if (myHandlerThread != null) {
                        getLooper().quitSafely();
                    }
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Query, insert, update, delete and getType are inert stubs; call() is the only working entry
     * point.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
