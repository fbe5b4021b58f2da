/*
 * Routes handler messages to the session callback held in the shared static
 * OnehopAssistantService.sCurrentSession, translating each incoming message code into an outgoing
 * call. Each enum constant stores the incoming code and overrides process, which unpacks msg.obj,
 * arg1 and arg2 (often into a JSON string) and then calls onCommand, onFileDragged or
 * onDragPreview with its own command id. The incoming code and the outgoing id are separate number
 * spaces: MESSAGE_WIFI_DISABLED is looked up by 12 but sends command 13. valueOf(int) turns a code
 * into a constant, falling back to MESSAGE_UNKNOWN. processMsg then null-checks the session and
 * message, logs the constant name and absorbs RemoteException.
 */
package com.huawei.pcassistant.service.sink;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import handoff.dragdrop.FileThumbnail;
import handoff.HandoffDeviceBase;
import handoff.garnetor.GarnetorSinkManager;
import util.LogUtils;
import lombok.SneakyThrows;
import org.json.JSONException;
import org.json.JSONObject;
import handoff.protocol.DeviceInfoMessage;
import app.handoff18.PhonePadSinkNearbyConnect;
import app.handoff18.SinkConnector;
import app.handoff2.TextHelper;

/**
 * Every constant passes its incoming code to the constructor. Most process bodies read
 * sCurrentSession without a null check, so they depend on processMsg having done that check first.
 * Constants whose process is declared without throws RemoteException catch it themselves.
 */
public enum OnehopSdkServiceMessage {
    MESSAGE_CONNECT_PROCESSING(1) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Sends an empty string as the payload, not null, so the receiver of command 1 always
            // gets a non-null argument.
            OnehopAssistantService.sCurrentSession.onCommand(1, "");
        }
    },

    MESSAGE_WIFIP2P_CONNECT_SUCCESS(2) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object connectMsg = msg.obj;
            // Payloads that are not a String are dropped here with no log and no command, unlike
            // MESSAGE_CONNECT_FAIL, which still reports.
            if (connectMsg instanceof String) {
                String connMsg = (String) connectMsg;
                LogUtils.logInfo(TAG, "connectDone, send message MESSAGE_CONNECT_DONE.");
                // 通知关联AA建立连接
                OnehopAssistantService.sCurrentSession.onCommand(2, connMsg);
            }
        }
    },

    MESSAGE_CONNECT_FAIL(3) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object connectMsg = msg.obj;
            // A failure is reported either way: a String payload becomes the reason, and anything
            // else, null included, is sent as an empty reason through notifyConnectFail.
            if (connectMsg instanceof String) {
                String connFailMsg = (String) connectMsg;
                notifyConnectFail(connFailMsg);
            } else {
                notifyConnectFail("");
            }
        }
    },

    MESSAGE_DISCONNECT_DONE(4) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(4, null);
        }
    },

    // 接收到用户主动取消参与
    MESSAGE_USER_CANCEL(6) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object extStr = msg.obj;
            // Only a String payload is forwarded as command 6; other payload types are ignored
            // without a log.
            if (extStr instanceof String) {
                String strObj = (String) extStr;
                OnehopAssistantService.sCurrentSession.onCommand(6, strObj);
            }
        }
    },

    MESSAGE_PROCESS_USR_CONFIRM_NOTIFICATION(11) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object deviceinfo = msg.obj;
            // The handler works only when msg.obj is a DeviceInfoMessage; otherwise no
            // user-confirm command is sent at all.
            if (deviceinfo instanceof DeviceInfoMessage) {
                DeviceInfoMessage mDeviceInfoMessage = (DeviceInfoMessage) deviceinfo;
                // The two int arguments carry extra state: arg1 goes out unchanged as the int
                // "isNeedWait", and arg2 is reduced to a boolean below.
                int pairRole = msg.arg1;
                int authResult = msg.arg2;
                JSONObject userConfirmJSON = new JSONObject();
                try {
                    userConfirmJSON.put("devName", mDeviceInfoMessage.deviceModel);
                    userConfirmJSON.put("isNeedWait", pairRole);
                    userConfirmJSON.put("userType", mDeviceInfoMessage.extraB);
                    userConfirmJSON.put("emuiVersion", mDeviceInfoMessage.extraC);
                    userConfirmJSON.put("modelName", mDeviceInfoMessage.token);
                    userConfirmJSON.put("apkVersion", mDeviceInfoMessage.mode);
                    // Only the value 1 counts as a passed authentication; arg2 = 0, 2 or -1 all
                    // yield false.
                    userConfirmJSON.put("auth_result", (authResult == 1) ? true : false);
                    // Trust state and the remote id come from the holder instance of
                    // GarnetorSinkManager, not from the message, so they reflect that device's
                    // current state when this runs.
                    HandoffDeviceBase sinkDevice = GarnetorSinkManager.ManagerHolder.instance;
                    userConfirmJSON.put("asyncAccountTrusted", sinkDevice.isTrusted());
                    userConfirmJSON.put("remoteUdid", sinkDevice.uuid);
                    userConfirmJSON.put("isSupportNearby",
                            HandoffSinkConnManager.getInstance().nearbyEnabled);
                    // isDeviceTrusted defaults to false and changes only when the active sink
                    // connection is the nearby variant. For any other connector type, or a null
                    // one, the instanceof check fails and false is sent.
                    boolean isDeviceTrusted = false;
                    SinkConnector sinkAdapter = PhonePadSinkConnManager.SingletonHolder.instance.sinkConnection;
                    if (sinkAdapter instanceof PhonePadSinkNearbyConnect) {
                        PhonePadSinkNearbyConnect sinkProfile = (PhonePadSinkNearbyConnect) sinkAdapter;
                        isDeviceTrusted = sinkProfile.isBothDeviceOnline();
                    }
                    userConfirmJSON.put("isDeviceTrusted", isDeviceTrusted);
                    userConfirmJSON.put("apkVersionName", mDeviceInfoMessage.extraM);
                } catch (JSONException e1) {
                    // A JSONException partway through is only logged. The command below still goes
                    // out with whatever keys were added before the failure.
                    Log.e(TAG, "onWaitUserConfirmStatus JSONException");
                }
                // The user-confirm JSON is sent as command 9, even though this constant is looked
                // up by code 11.
                OnehopAssistantService.sCurrentSession.onCommand(9, userConfirmJSON.toString());
            }
        }
    },
    MESSAGE_WIFI_DISABLED(12) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(13, null);
        }
    },

    MESSAGE_SEND_DRAG_EXCEPTION(14) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // A non-String payload is logged as an error instead of being forwarded; a String is
            // passed through unchanged as command 166.
            if (obj instanceof String) {
                String message = (String) obj;
                OnehopAssistantService.sCurrentSession.onCommand(166, message);
            } else {
                Log.e(TAG, "MESSAGE_SEND_DRAG_EXCEPTION msg is error");
            }
        }
    },

    MSG_FLAG_SWITCH_CHANNEL(17) {
        @Override
        public void process(Message msg) throws RemoteException {
            LogUtils.logInfo(TAG, "handler message MSG_FLAG_SWITCH_CHANNEL");
            // A channel switch request carries no payload and is forwarded as command 15 with
            // null.
            OnehopAssistantService.sCurrentSession.onCommand(15, null);
        }
    },

    MSG_FLAG_WIFI_P2P_RECOVERY_FAIL(18) {
        @Override
        public void process(Message msg) throws RemoteException {
            LogUtils.logInfo(TAG, "handler message MSG_FLAG_WIFI_P2P_RECOVERY_FAIL");
            OnehopAssistantService.sCurrentSession.onCommand(17, null);
        }
    },

    MSG_FLAG_SWITCH_CHANNEL_RESPONSE(19) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // The response JSON is passed through as an opaque string. This handler neither parses
            // it nor checks it, and it drops non-String payloads silently.
            if (obj instanceof String) {
                String jsonObj = (String) obj;
                TextHelper.logDebugStrings("handler message MSG_FLAG_NO_NEED_SWITCH_CHANNEL, response:", jsonObj, TAG);
                OnehopAssistantService.sCurrentSession.onCommand(18, jsonObj);
            }
        }
    },

    MSG_SEND_CONNECT_TYPE(22) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // The connect-type string is forwarded unparsed; incoming code 22 and outgoing command
            // 22 happen to match.
            if (obj instanceof String) {
                String jsonObj = (String) obj;
                OnehopAssistantService.sCurrentSession.onCommand(22, jsonObj);
            }
        }
    },

    MSG_FLAG_CAPACITY_NEGOTIATION(23) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // Same pass-through as MSG_SEND_CONNECT_TYPE, except that a wrong payload type is
            // logged as an error.
            if (obj instanceof String) {
                String jsonObj = (String) obj;
                OnehopAssistantService.sCurrentSession.onCommand(23, jsonObj);
            } else {
                Log.e(TAG, "MSG_FLAG_CAPACITY_NEGOTIATION msg is error");
            }
        }
    },

    MESSAGE_COAUTH_BACKGROUND(26) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // Only a Bitmap payload reaches onDragPreview; any other type, null included, is
            // ignored.
            if (obj instanceof Bitmap) {
                Bitmap mBitmap = (Bitmap) obj;
                OnehopAssistantService.sCurrentSession.onDragPreview(mBitmap);
            }
        }
    },

    //通知sink侧切换2.4G信道
    MESSAGE_NOTICE_SINK_CHANNEL_2_4G(27) {
        @Override
        public void process(Message msg) throws RemoteException {
            // No payload; the request is forwarded as command 173.
            OnehopAssistantService.sCurrentSession.onCommand(173, null);
        }
    },

    MESSAGE_RECIEVE_DRAG_DROP(28) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Without a FileThumbnail payload nothing is built or sent.
            if (msg.obj instanceof FileThumbnail) {
                JSONObject jsonObject = new JSONObject();
                FileThumbnail mdrag = (FileThumbnail) msg.obj;
                try {
                    // The JSON carries only the command code from arg1 and the thumbnail name. The
                    // uri and bitmap go as separate arguments of onFileDragged, so the receiver
                    // gets all three pieces from one call.
                    jsonObject.put("cmdCode", msg.arg1);
                    jsonObject.put("content", mdrag.name);
                } catch (JSONException e) {
                    Log.e(TAG, "MESSAGE_RECIEVE_DRAG_DROP JSONException");
                    // Unlike the cancel handler below, a JSON failure here stops the message, so
                    // no partial drag data is sent.
                    return;
                }
                LogUtils.checkModuleLoggable(TAG);
                // 174 here is an outgoing drag command id, not the incoming code 174 of
                // MESSAGE_WIFI_DISCONNECTED.
                OnehopAssistantService.sCurrentSession.onFileDragged(174, jsonObject.toString(),
                        mdrag.uri, mdrag.bitmap, null);
            }
        }
    },

    MESSAGE_SEND_CANCEL_TO_APP(29) {
        @Override
        public void process(Message msg) throws RemoteException {
            if (msg.obj instanceof String) {
                String label = (String) msg.obj;
                JSONObject jsonObject = new JSONObject();
                try {
                    // If this put fails, the failure is only logged and an empty JSON object
                    // ("{}") is still sent as command 177.
                    jsonObject.put("label", label);
                } catch (JSONException e) {
                    Log.e(TAG, "MESSAGE_SEND_CANCEL_TO_APP JSONException");
                }
                LogUtils.checkModuleLoggable(TAG);
                OnehopAssistantService.sCurrentSession.onFileDragged(177, jsonObject.toString(), null, null, null);
            }
        }
    },

    MESSAGE_SEND_CLEAR_WINDSTATE(30) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Clearing the window state needs no data, so every onFileDragged argument except the
            // command id 178 is null.
            OnehopAssistantService.sCurrentSession.onFileDragged(178, null, null, null, null);
        }
    },

    MESSAGE_RECIEVE_FILE_SINGLE_SUCCESS(31) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Only ClipData payloads are forwarded. The ClipData goes in the last onFileDragged
            // argument, with the JSON, uri and bitmap slots left null.
            if (msg.obj instanceof ClipData) {
                LogUtils.checkModuleLoggable(TAG);
                ClipData data = (ClipData) msg.obj;
                OnehopAssistantService.sCurrentSession.onFileDragged(179, null, null, null, data);
            }
        }
    },

    MESSAGE_NOTIFY_DROPPABLE_EVENT(32) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // The droppable-event JSON string is passed through as command 181 without being
            // inspected.
            if (obj instanceof String) {
                String jsonObj = (String) obj;
                OnehopAssistantService.sCurrentSession.onFileDragged(181, jsonObj, null, null, null);
            }
        }
    },

    MESSAGE_WIFI_DISCONNECTED(174) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Codes from 174 on are forwarded with fixed outgoing ids and no payload, for example
            // 174 to 183 and 176 to 184.
            OnehopAssistantService.sCurrentSession.onCommand(183, null);
        }
    },

    MESSAGE_WIFI_P2P_DISCONNECTED(176) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(184, null);
        }
    },

    MESSAGE_DISCONNECT_FOR_NEXT_CONNECTION(179) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 179 maps to command 190 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(190, null);
        }
    },

    MSG_WAIT_FOR_TRUST_CHOICE(183) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 183 maps to command 195 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(195, null);
        }
    },

    MSG_PROFILE_NOT_EXIST(188) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 188 maps to command 206 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(206, null);
        }
    },

    MESSAGE_NET_SHARE_RESPONSE(189) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // A non-String payload is logged and not forwarded; otherwise the string goes out
            // unchanged as command 215.
            if (obj instanceof String) {
                String jsonObj = (String) obj;
                OnehopAssistantService.sCurrentSession.onCommand(215, jsonObj);
            } else {
                Log.e(TAG, "MESSAGE_NET_SHARE_RESPONSE msg is error");
            }
        }
    },

    MESSAGE_NOTIFY_AA_DIALOG_DISMISS(193) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 193 maps to command 217 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(217, null);
        }
    },

    MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY(194) {
        @Override
        public void process(Message msg) throws RemoteException {
            try {
                JSONObject jsonObject = new JSONObject();
                // arg1 is read as the remote device type and sent as an int.
                int connType = msg.arg1;
                Object obj = msg.obj;
                String uniqueId = null;
                if (obj instanceof String) {
                    uniqueId = (String) obj;
                } else {
                    Log.e(TAG, "MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY msg is error");
                }
                jsonObject.put("remoteDeviceType", connType);
                jsonObject.put("pinCode", uniqueId);
                // For arg1 = 2 and obj "123456" the payload is
                // {"remoteDeviceType":2,"pinCode":"123456"}, sent as command 218.
                OnehopAssistantService.sCurrentSession.onCommand(218, jsonObject.toString());
            } catch (JSONException e1) {
                Log.e(TAG, "MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY Exception");
            }
        }
    },

    MESSAGE_NOTIFY_AA_REMOVE_PIN_ACTIVITY(195) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // A Boolean payload is unboxed and sent as the text "true" or "false". A null payload
            // fails instanceof and is only logged, which keeps the unboxing from throwing.
            if (obj instanceof Boolean) {
                boolean isTimeout = (boolean) obj;
                OnehopAssistantService.sCurrentSession.onCommand(219, Boolean.toString(isTimeout));
            } else {
                Log.e(TAG, "MESSAGE_NOTIFY_AA_REMOVE_PIN_ACTIVITY msg is error");
            }
        }
    },

    MESSAGE_NOTIFY_AA_SHOW_AUTH_DIALOG(196) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object securityJSONStr = msg.obj;
            // The security JSON string is forwarded as command 220 without parsing; non-String
            // payloads are dropped silently.
            if (securityJSONStr instanceof String) {
                String securityStr = (String) securityJSONStr;
                OnehopAssistantService.sCurrentSession.onCommand(220, securityStr);
            }
        }
    },

    MESSAGE_NOTIFY_AA_CANCEL_AUTH_DIALOG(197) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 197 maps to command 221 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(221, null);
        }
    },

    MESSAGE_SECURITY_VERIFIED(198) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 198 maps to command 223 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(223, null);
        }
    },

    MESSAGE_SEND_SGI_VALUE(199) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object obj = msg.obj;
            // A String payload is forwarded unchanged as command 224; anything else is logged as
            // an error.
            if (obj instanceof String) {
                String strSgi = (String) obj;
                OnehopAssistantService.sCurrentSession.onCommand(224, strSgi);
            } else {
                Log.e(TAG, "MESSAGE_SEND_SGI_VALUE msg is error");
            }
        }
    },

    MESSAGE_BULK_CHANNEL_SOCKET_DISCONNECTED(200) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 200 maps to command 225 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(225, null);
        }
    },

    MESSAGE_GARNETOR_DISCONNECT_PC(201) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 201 maps to command 226 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(226, null);
        }
    },

    MESSAGE_NOTIFY_AA_USB_CONNECT_RESULT(203) {
        @Override
        public void process(Message msg) {
            Object obj = msg.obj;
            // Only an Integer payload is sent, wrapped as {"usbConnectResult":n}, for example 0
            // becomes {"usbConnectResult":0} as command 233. Other types send nothing.
            if (obj instanceof Integer) {
                int usbConnectResult = (int) obj;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("usbConnectResult", usbConnectResult);
                    OnehopAssistantService.sCurrentSession.onCommand(233, jsonObject.toString());
                } catch (JSONException | RemoteException e) {
                    Log.e(TAG, "MESSAGE_NOTIFY_AA_USB_CONNECT_RESULT Exception");
                }
            }
        }
    },

    MESSAGE_USB_CONNECT_FAIL_PC_NOT_SUPPORT(204) {
        @Override
        public void process(Message msg) {
            // This handler checks the session again itself, so it stays safe when process is
            // called directly instead of through processMsg.
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_USB_CONNECT_FAIL_PC_NOT_SUPPORT sCallback is null!");
                return;
            }
            try {
                // Incoming 204 maps to command 236 with no payload.
                OnehopAssistantService.sCurrentSession.onCommand(236, null);
            } catch (RemoteException e) {
                Log.e(TAG, "MESSAGE_USB_CONNECT_FAIL_PC_NOT_SUPPORT get RemoteException");
            }
        }
    },

    MESSAGE_UPDATE_CONNECTED_DEVICE_NAME(205) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_UPDATE_CONNECTED_DEVICE_NAME sCallback is null!");
                return;
            }
            try {
                Object connectDeviceName = msg.obj;
                // A non-String device name payload sends nothing and logs nothing.
                if (connectDeviceName instanceof String) {
                    String connectDeviceJSON = (String) connectDeviceName;
                    //通过AG通知接入AA更新设备名称
                    OnehopAssistantService.sCurrentSession.onCommand(237, connectDeviceJSON);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "MESSAGE_UPDATE_CONNECTED_DEVICE_NAME get RemoteException");
            }
        }
    },

    MESSAGE_STOP_CMD_FROM_PC(206) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_STOP_CMD_FROM_PC sCallback is null!");
                return;
            }
            try {
                // Incoming 206 maps to command 238 with no payload.
                OnehopAssistantService.sCurrentSession.onCommand(238, null);
            } catch (RemoteException e) {
                Log.e(TAG, "MESSAGE_STOP_CMD_FROM_PC get RemoteException");
            }
        }
    },

    MESSAGE_SHOW_WIFI_CHANNEL_INVALID_TIP_DIALOG(207) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MSG_SHOW_WIFI_CHANNEL_INVALID_TIP_DIALOG sCallback is null!");
                return;
            }
            try {
                // Incoming 207 maps to command 239 with no payload.
                OnehopAssistantService.sCurrentSession.onCommand(239, null);
            } catch (RemoteException e) {
                Log.e(TAG, "MSG_SHOW_WIFI_CHANNEL_INVALID_TIP_DIALOG Exception");
            }
        }
    },

    MESSAGE_NOTIFY_DISTRIBUTED_FILE_CONNECT(208) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MSG_NOTIFY_DISTRIBUTED_FILE_CONNECT sCallback is null!");
                return;
            }
            try {
                // Incoming 208 maps to command 240, and its disconnect counterpart, 209, maps to
                // command 241.
                OnehopAssistantService.sCurrentSession.onCommand(240, null);
            } catch (RemoteException e) {
                Log.e(TAG, "MSG_NOTIFY_DISTRIBUTED_FILE_CONNECT Exception");
            }
        }
    },

    MESSAGE_NOTIFY_DISTRIBUTED_FILE_DISCONNECT(209) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MSG_NOTIFY_DISTRIBUTED_FILE_DISCONNECT sCallback is null!");
                return;
            }
            try {
                // Same guarded pattern as the connect case above: a missing session or a remote
                // failure is only logged.
                OnehopAssistantService.sCurrentSession.onCommand(241, null);
            } catch (RemoteException e) {
                Log.e(TAG, "MSG_NOTIFY_DISTRIBUTED_FILE_DISCONNECT Exception");
            }
        }
    },

    MESSAGE_USER_CLICK_DISCONNECT(300) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 300 maps to command 242 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(242, null);
        }
    },

    MESSAGE_REMOTE_ENCRYPT_UUID(301) {
        @Override
        public void process(Message msg) throws RemoteException {
            Object message = msg.obj;
            // The encrypted id JSON is passed through as command 243 only when it is a String.
            if (message instanceof String) {
                String encryptUUIDJSONObj = (String) message;
                OnehopAssistantService.sCurrentSession.onCommand(243, encryptUUIDJSONObj);
            }
        }
    },

    MESSAGE_ABNORMAL_DISCONNECT_POINT(302) {
        @Override
        public void process(Message msg) throws RemoteException {
            JSONObject jsonObject = new JSONObject();
            // Both values come from the int arguments, not from obj. For example, arg1 = 2 and
            // arg2 = 5 produce {"failType":2,"errorCode":5}, sent as command 244.
            int failType = msg.arg1;
            int errorCode = msg.arg2;
            try {
                jsonObject.put("failType", failType);
                jsonObject.put("errorCode", errorCode);
                OnehopAssistantService.sCurrentSession.onCommand(244, jsonObject.toString());
            } catch (JSONException e) {
                Log.e(TAG, "MESSAGE_ABNORMAL_DISCONNECT_POINT JSONException");
            }
        }
    },

    MESSAGE_NOTIFY_AA_AUTH_FINISH(303) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 303 maps to command 245 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(245, null);
        }
    },

    MESSAGE_NOTIFY_AA_CANCEL_CONNECT_5G_WIFI_NOTIFICATION(304) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 304 maps to command 248 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(248, null);
        }
    },

    MESSAGE_NOTIFY_AA_REMOVE_TIMEOUT(305) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 305 maps to command 249 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(249, null);
        }
    },

    MESSAGE_START_AA_BUSINESS(306) {
        @Override
        public void process(Message msg) {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_START_AA_BUSINESS sCallback is null!");
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                Object obj = msg.obj;
                // A payload that is not an Intent leaves the JSON unused and sends nothing; an
                // Intent without extras is logged and also sends nothing.
                if (obj instanceof Intent) {
                    Intent intent = (Intent) obj;
                    if (intent.getExtras() == null) {
                        Log.e(TAG, "MESSAGE_START_AA_BUSINESS getExtras is null!");
                        return;
                    }

                    // Every extra in the bundle becomes one JSON key with the same name. A
                    // JSONException from any value aborts the whole command, and the log text then
                    // names only RemoteException.
                    for (String key : intent.getExtras().keySet()) {
                        jsonObject.put(key, intent.getExtras().get(key));
                    }
                    // The flattened extras go out as one JSON object string under command 250.
                    OnehopAssistantService.sCurrentSession.onCommand(250, jsonObject.toString());
                }
            } catch (RemoteException | JSONException e) {
                Log.e(TAG, "MESSAGE_START_AA_BUSINESS get RemoteException");
            }
        }
    },

    MESSAGE_NOTIFY_AA_DRAG_DROP_DATA(307) {
        @Override
        public void process(Message msg) throws RemoteException {
            // The session is checked again here, although process for this constant still declares
            // RemoteException and relies on the caller to handle it.
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_NOTIFY_AA_DRAG_DROP_DATA sCallback is null!");
                return;
            }

            Object obj = msg.obj;
            if (obj instanceof String) {
                String dragdropDataStr = (String) obj;
                // Both drag-drop notifications use command 52. This one sends a raw string and no
                // ClipData, while the single-file handler below sends a built JSON plus ClipData.
                OnehopAssistantService.sCurrentSession.onFileDragged(52, dragdropDataStr , null, null, null);
            }
        }
    },

    MESSAGE_NOTIFY_AA_DRAG_DROP_SINGLE_FILE_SUCCESS(308) {
        @Override
        public void process(Message msg) throws RemoteException {
            if (OnehopAssistantService.sCurrentSession == null) {
                Log.e(TAG, "MESSAGE_NOTIFY_AA_DRAG_DROP_SINGLE_FILE_SUCCESS sCallback is null!");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                int fileType = msg.arg1;
                // arg1 is the file type. For arg1 = 1 the JSON is {"notifyFileType":1}.
                jsonObject.put("notifyFileType", fileType);

                Object obj = msg.obj;
                // The JSON is built first, but it is sent only when obj is ClipData; other
                // payloads are dropped silently.
                if (obj instanceof ClipData) {
                    ClipData data = (ClipData) obj;
                    OnehopAssistantService.sCurrentSession.onFileDragged(52, jsonObject.toString(), null, null, data);
                }
            } catch (JSONException e) {
                Log.e(TAG, "onSingleSuccess parse json fail!");
            }
        }
    },

    MESSAGE_STOP_PHONE_KEYMOUSE(309) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Codes 309 to 315 each map to a fixed command with no payload: 309 to 251, 310 to
            // 257, 311 to 258.
            OnehopAssistantService.sCurrentSession.onCommand(251, null);
        }
    },

    MSG_RECEIVE_SOURCE_RESPONSE(310) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(257, null);
        }
    },

    MESSAGE_EXIT_AND_NOTIFY(311) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(258, null);
        }
    },

    MSG_PC_PAD_TRUST_ONCE(312) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 312 maps to command 260 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(260, null);
        }
    },

    MSG_NOTIFY_AA_INIT_DMSDP(313) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 313 maps to command 261 with no payload.
            OnehopAssistantService.sCurrentSession.onCommand(261, null);
        }
    },

    MSG_NOTIFY_AA_EXIT(314) {
        @Override
        public void process(Message msg) throws RemoteException {
            // Incoming 314 maps to command 263 and incoming 315 to command 264, neither with a
            // payload.
            OnehopAssistantService.sCurrentSession.onCommand(263, null);
        }
    },

    MSG_NOTIFY_AA_DISCONNECT(315) {
        @Override
        public void process(Message msg) throws RemoteException {
            OnehopAssistantService.sCurrentSession.onCommand(264, null);
        }
    },

    /**
     * Fallback returned by valueOf for codes with no match. Its empty process makes processMsg
     * only log the name, so unknown codes never reach the session.
     */
    MESSAGE_UNKNOWN(-1) {
        @Override
        public void process(Message msg) {
        }
    };

    /**
     * Log tag shared by every constant, including from static code in notifyConnectFail and
     * valueOf.
     */
    private static final String TAG = "HANDoff-OnehopSdkServiceMessage";
    /**
     * The incoming code used only for lookup in valueOf. It is not the command id sent to the
     * session.
     */
    private final int msgCode;

    OnehopSdkServiceMessage(int msgCode) {
        this.msgCode = msgCode;
    }

    /**
     * Lombok's SneakyThrows lets a RemoteException from onCommand leave this static method
     * undeclared. When it is called from MESSAGE_CONNECT_FAIL through processMsg, that exception
     * still reaches processMsg's catch.
     */
    @SneakyThrows
    public static void notifyConnectFail(String failMsg) {
        LogUtils.logInfo(TAG, "notifyConnectFailInfo. msgId: 3"
            + " msg: " + failMsg);
        // This method has no null check of its own and uses the session's current value. For
        // failMsg "timeout" it sends {"failReason":"timeout"} as command 3.
        try {
            JSONObject connectFailMsg = new JSONObject();
            connectFailMsg.put("failReason", failMsg);
            OnehopAssistantService.sCurrentSession.onCommand(3, connectFailMsg.toString());
        } catch (JSONException e) {
            Log.e(TAG, "connFail get JSONException!");
        }
    }

    /**
     * Contract for every constant: turn msg into a session call. Most implementations assume the
     * session is non-null.
     */
    public abstract void process(Message msg) throws RemoteException;

    public void processMsg(Message msg) {
        // This guard protects every process body that reads sCurrentSession without checking. A
        // null message is rejected here too, so process never sees null.
        if (OnehopAssistantService.sCurrentSession == null || msg == null) {
            Log.e(TAG, "sCallback or msg is null!");
            return;
        }
        LogUtils.logInfo(TAG, TextHelper.startBuilder("proc msg. msg: ").append(this.name()).toString());
        // Only RemoteException is caught and logged with the constant name; runtime exceptions
        // thrown by a handler, such as a failed cast, reach the caller.
        try {
            process(msg);
        } catch (RemoteException e) {
            Log.e(TAG, TextHelper.startBuilder("get RemoteException msg: ").append(this.name()).toString());
        }
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals msgId.
     * valueOf(174) gives MESSAGE_WIFI_DISCONNECTED, and valueOf(7) logs and returns
     * MESSAGE_UNKNOWN. Because MESSAGE_UNKNOWN itself holds -1, valueOf(-1) matches it in the loop
     * without logging.
     */
    public static OnehopSdkServiceMessage valueOf(int msgId) {
        for (OnehopSdkServiceMessage msg : OnehopSdkServiceMessage.values()) {
            if (msg.getMsgCode() == msgId) {
                return msg;
            }
        }
        Log.e(TAG, TextHelper.concatStringInt("Can't find any message by msgCode: ", msgId));
        return MESSAGE_UNKNOWN;
    }

    /**
     * Returns the incoming lookup code. To find the outgoing command id, read the constant's
     * process body.
     */
    public int getMsgCode() {
        return msgCode;
    }
}
