/*
 * Receives subscription results over Binder: code 1 reads an action string and a map from the
 * parcel, and the map is normalised only when the map is non-empty and the action is non-empty.
 * The "result" key is checked before "response" and classified by DecisionIntents, and the chosen
 * value is parsed as JSON. For any format besides 0 and -1, the "context" and "events" arrays are
 * rewrapped with version "1.0" next to a session object. The empty, missing-key and invalid paths
 * still end with writeNoException, so bad input does not surface as an error to the caller.
 */
package app.decision.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.decision.DecisionLog;

import app.intent.DecisionIntents;

import app.intent.JsonUtils;

import handoff5.HandoffSessionRecord.Session2;

public abstract class SubscribeDecisionListenerStub extends Binder implements IInterface {
    /**
     * Written back for INTERFACE_TRANSACTION and enforced on each code-1 parcel; a caller writing
     * a different token makes enforceInterface throw a SecurityException.
     */
    private static final String DESCRIPTOR = "com.huawei.common.service.SubscribeDecisionListener";

    private static final int ON_SUBSCRIBE_RESULT = 1;

    public SubscribeDecisionListenerStub() {
        // Registers this object as the local interface, so queryLocalInterface with DESCRIPTOR
        // returns it directly inside the same process.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case ON_SUBSCRIBE_RESULT: {
                // Must run before any read, because it consumes the interface token that precedes
                // the action string and the map.
                data.enforceInterface(DESCRIPTOR);
                String action = data.readString();
                // Uses this class's loader so custom value types inside the map can be
                // unmarshalled; the result is null when the parcel held a null map.
                Map result = data.readHashMap(this.getClass().getClassLoader());
                // 将订阅结果转换为统一的数据格式
                if (result != null && !result.isEmpty()) {
                    if (TextUtils.isEmpty(action)) {
                        DecisionLog.logWarn("DataTransformationUtil", "action should not be empty, return empty string");
                    } else {
                        // 数据格式：0 取 response 字段，1 取 result 字段，-1 表示无效
                        int format;
                        // When both keys exist, "result" wins, e.g. a map holding both "result"
                        // and "response" is classified against "result".
                        if (result.containsKey("result")) {
                            format = DecisionIntents.classifyEventPayload(result, "result");
                        } else if (result.containsKey("response")) {
                            format = DecisionIntents.classifyEventPayload(result, "response");
                        } else {
                            DecisionLog.logWarn("DataTransformationUtil", "Cannot check data validity, result is invalid!");
                            format = -1;
                        }
                        String.format(Locale.ENGLISH, "action not null, processing result of format %s", Integer.valueOf(format));
                        if (format == -1) {
                            JsonUtils.toJsonString(result);
                        } else {
                            // The JSON text comes from "response" only for format 0 and from
                            // "result" only for format 1, and only when that value is a String.
                            // Otherwise "" is parsed, which gives an empty payload. Any format
                            // other than -1 and 0 goes down the result branch below.
                            Map payload = (Map) JsonUtils.parseBean(format == 0 && result.get("response") instanceof String
                                    ? (String) result.get("response")
                                    : format == 1 && result.get("result") instanceof String ? (String) result.get("result") : "");
                            // parseBean can return null, for example on the "" fallback, and the
                            // empty map keeps the get and containsKey calls below from failing on
                            // null.
                            if (payload == null) {
                                payload = new HashMap<>();
                            }
                            if (format == 0) {
                                JsonUtils.toJsonString(payload);
                            } else {
                                Session2 session = new Session2();
                                // An absent session, or a session value of any other type, falls
                                // back to a new default Session2.
                                if (payload.get("session") instanceof Session2) {
                                    session = (Session2) payload.get("session");
                                }
                                HashMap converted = new HashMap<>();
                                if (payload.containsKey("context")) {
                                    // Re-serialises the whole payload and extracts the "context"
                                    // array by field name; "events" below is extracted the same
                                    // way.
                                    JsonArray array = DecisionIntents.parseJsonArrayField(JsonUtils.toJsonString(payload), "context");
                                    HashMap content = new HashMap<>();
                                    content.put("contentDatas", array);
                                    content.put("contentVersion", "1.0");
                                    converted.put("content", content);
                                }
                                if (payload.containsKey("events")) {
                                    JsonArray array = DecisionIntents.parseJsonArrayField(JsonUtils.toJsonString(payload), "events");
                                    HashMap event = new HashMap<>();
                                    event.put("eventDatas", array);
                                    event.put("eventVersion", "1.0");
                                    converted.put("event", event);
                                }
                                // The session entry is always set here, while "content" and
                                // "event" appear only when their source keys exist in the payload.
                                converted.put("session", session);
                                JsonUtils.toJsonString(converted);
                            }
                        }
                    }
                } else {
                    DecisionLog.logWarn("DataTransformationUtil", "result is null or empty");
                }
                reply.writeNoException();
                return true;
            }
        }
        // Codes other than INTERFACE_TRANSACTION and 1 fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
