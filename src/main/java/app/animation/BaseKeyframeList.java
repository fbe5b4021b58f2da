/*
 * Base for values that hold either a keyframe list or a cast receiver in one untyped field; which
 * one depends on the methods used. The keyframe methods cast value to a List. dispatchMessage
 * casts it to a receiver and acts on the command code. It either hands a UTF-16LE configuration
 * string to the multi-cast manager or answers an app icon request by packing three byte blocks and
 * sending them through the cast server's channel. buildFrame wraps a payload in a fixed 21-byte
 * header. close, isConnected and sendFrame are left to subclasses.
 */
package app.animation;

import android.os.Bundle;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff2.TextHelper;
import app.handoff8.MultiDisplayAppResourceResponse;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew.ShareReceiver;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.cast.CastReceiver;
import handoff.cast.CastServer;
import handoff.cast.EncodedPayload;
import handoff.util2.HandoffUtil;

import com.airbnb.lottie.value.Keyframe;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import util.LogUtils;

/**
 * Holds either a keyframe list (type 0) or a cast receiver, and frames and dispatches cast channel messages.
 */
public abstract class BaseKeyframeList implements AnimatableValue {

    /**
     * Set by the constructors. Keyframe subclasses pass 0, which toString treats as a list; the
     * no-argument constructor uses 2 and leaves value null.
     */
    public final int type;
    /**
     * Holds a List of keyframes or a CastReceiver, and nothing checks which, so callers must use
     * only the methods that match what was stored.
     */
    public Object value;

    public BaseKeyframeList() {
        this.type = 2;
    }

    /**
     * Routes on cmdCode: 100 means the channel opened, 101 is an icon request, and any other code
     * is only logged. A null receiver stops processing before the code is examined.
     */
    public final void dispatchMessage(short cmdCode, byte[] buffer) {
        TextHelper.logDebugStringInt("dispatch message: cmdCode: ", cmdCode, "Handoff-CastChannel");
        CastReceiver receiver = (CastReceiver) value;
        if (receiver == null) {
            Log.e("Handoff-CastChannel", "dispatchMessage: mReceiver is null");
        } else if (cmdCode != 100) {
            if (cmdCode != 101) {
                app.handoff2.TextHelper.logDebugStringInt("unknown command code: ", cmdCode, "Handoff-CastChannel");
            } else {
                // Icon request: an int length followed by the UTF-16LE app name.
                ShareReceiver shareReceiver = (ShareReceiver) receiver;
                Objects.requireNonNull(shareReceiver);
                String defaultTag = HandoffUtil.logTag;
                String iconRequestToAppName;
                // Fewer than four bytes cannot hold the length prefix, so the name becomes empty
                // and no reply is sent.
                if (buffer.length < 4) {
                    String tag = HandoffUtil.logTag;
                    Log.e(tag, "iconRequestToAppName: invalid buffer");
                    iconRequestToAppName = "";
                } else {
                    // ByteBuffer reads big-endian by default, so the bytes 00 00 00 06 give a
                    // length of 6.
                    int appNameLength = ByteBuffer.wrap(buffer).getInt();
                    String tag = HandoffUtil.logTag;
                    LogUtils.logInfo(tag, "iconRequestToAppName: appNameLength=" + appNameLength);
                    byte[] appNameBytes;
                    // The length must fit in the bytes after the prefix. For example, a 10-byte
                    // buffer allows at most 6, which decodes as three UTF-16LE characters. Lengths
                    // that are negative or too large fall back to an empty name.
                    if (appNameLength <= buffer.length - 4 && appNameLength >= 0) {
                        appNameBytes = new byte[appNameLength];
                        System.arraycopy(buffer, 4, appNameBytes, 0, appNameLength);
                    } else {
                        String message = TextHelper.concatStringInt("getAppNameBytes: invalid length=", appNameLength);
                        Log.e(tag, message);
                        appNameBytes = new byte[0];
                    }
                    iconRequestToAppName = new String(appNameBytes, StandardCharsets.UTF_16LE);
                }
                // An empty name, from any of the failures above, ends the request without a reply.
                if (iconRequestToAppName.length() == 0) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "replyIconRequest: invalid appName");
                } else {
                    TextHelper.logDebugStrings("replyIconRequest: appName=", iconRequestToAppName, "HANDoff-HandoffShareScreenManagerNew");
                    if (shareReceiver.owner.mMultiCastManager != null) {
                        HandoffMultiCastBaseManager handoffMultiCastBaseManager = shareReceiver.owner.mMultiCastManager;
                        Objects.requireNonNull(handoffMultiCastBaseManager);
                        LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "getAppResourceByWifi: ...");
                        String applicationName = handoffMultiCastBaseManager.getApplicationName(iconRequestToAppName);
                        // A null application name stops the reply, but a null icon does not; it is
                        // sent as EMPTY_BYTES instead.
                        if (applicationName == null) {
                            Log.e("HANDoff-HandoffMultiCastBaseManager", "getAppResourceByWifi: appName is null");
                        } else {
                            byte[] icon = handoffMultiCastBaseManager.parseIconFromApp(iconRequestToAppName);
                            if (icon == null) {
                                icon = MultiDisplayAppResourceResponse.EMPTY_BYTES;
                            }
                            // A reply is sent only while multi-display cast is active and the
                            // server's channel is connected; otherwise the request is logged and
                            // dropped.
                            if (handoffMultiCastBaseManager.isInMultiDisplayCast) {
                                LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "mPcCastTransferServer send");
                                SinkLogHelper.appendAndLog(new StringBuilder()
                                        .append("sendAppResources: type=").append(102).append(", packageName=")
                                        .append(iconRequestToAppName).append(", appName="), applicationName, "Handoff-CastServer");
                                CastServer castServer = CastServer.CastServerHolder.INSTANCE;
                                BaseKeyframeList channel = castServer.mCastChannel;
                                if (channel != null && channel.isConnected()) {
                                    byte[] appNameBytes = HandoffUtil.toUtf8Bytes(applicationName);
                                    byte[] packageNameBytes = HandoffUtil.toUtf8Bytes(iconRequestToAppName);
                                    Optional optional = Optional.of(new EncodedPayload(appNameBytes, packageNameBytes, icon));
                                    if (optional.isPresent()) {
                                        BaseKeyframeList sendChannel = castServer.mCastChannel;
                                        EncodedPayload payload = (EncodedPayload) optional.get();
                                        // Three length-prefixed byte blocks.
                                        int size = 12;
                                        if (payload.header != null) {
                                            size = 12 + payload.header.length;
                                        }
                                        if (payload.body != null) {
                                            size += payload.body.length;
                                        }
                                        ByteBuffer encoded = ByteBuffer.allocate(payload.trailer != null ? size + payload.trailer.length : size);
                                        encoded.putInt(payload.header != null ? payload.header.length : 0);
                                        if (payload.header != null) {
                                            encoded.put(payload.header);
                                        }
                                        encoded.putInt(payload.body != null ? payload.body.length : 0);
                                        if (payload.body != null) {
                                            encoded.put(payload.body);
                                        }
                                        encoded.putInt(payload.trailer != null ? payload.trailer.length : 0);
                                        if (payload.trailer != null) {
                                            encoded.put(payload.trailer);
                                        }
                                        // The reply goes out with command code 102 on the channel
                                        // read again from the server, not on this object.
                                        sendChannel.sendFrame((short) 102, encoded.array());
                                    } else {
                                        Log.e("Handoff-CastServer", "sendAppResources: iconEvent is null");
                                    }
                                } else {
                                    Log.e("Handoff-CastServer", "sendAppResources: Invalid cast channel.");
                                }
                            } else {
                                Log.e("HANDoff-HandoffMultiCastBaseManager", "Not support multi display cast.");
                            }
                        }
                    }
                }
                LogUtils.logInfo("Handoff-CastChannel", "dispatchMessage: replyIconRequest done");
            }
        } else {
            // Channel opened: the payload is the UTF-16LE config XML.
            ShareReceiver shareReceiver = (ShareReceiver) receiver;
            // In multi-display mode the parameters are set before the XML is decoded, whether or
            // not the decoding succeeds.
            if (shareReceiver.owner.mInMultiDisplay) {
                if (shareReceiver.owner.mMultiCastManager != null) {
                    Objects.requireNonNull(shareReceiver.owner.mMultiCastManager);
                    HandoffUtils.setMultiDisplayParamsWithType(5, new Bundle());
                } else {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "notifyCastChannelOpened: mHandoffMultiCastManager is null");
                }
            }
            LogUtils.logInfo(HandoffUtil.logTag, "configXmlToString");
            // An empty buffer decodes to an empty string and is rejected. A missing multi-cast
            // manager drops the XML without logging.
            String configXml = new String(buffer, StandardCharsets.UTF_16LE);
            if (configXml.length() == 0) {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "parseConfigXml: invalid config xml");
            } else if (shareReceiver.owner.mMultiCastManager != null) {
                shareReceiver.owner.mMultiCastManager.retrieveRemoteConfigXml(configXml);
            }
            LogUtils.logInfo("Handoff-CastChannel", "dispatchMessage: parseConfigXml done");
        }
    }

    /**
     * Layout: a 4-byte length, the byte 4, a 4-byte zero, the short 171, the command code, another
     * 4-byte zero, then the payload length and the payload. The leading field stores the 17 fixed
     * bytes after it plus the payload, so a 10-byte payload gives a 31-byte frame that starts with
     * 27. A null payload is written with length 0.
     */
    public final byte[] buildFrame(short cmdCode, byte[] buffer) {
        int frameSize;
        if (buffer == null) {
            frameSize = 0;
        } else {
            frameSize = buffer.length;
        }
        frameSize = 21 + frameSize;
        ByteBuffer frame = ByteBuffer.allocate(frameSize);
        int bodyLength;
        if (buffer == null) {
            bodyLength = 0;
        } else {
            bodyLength = buffer.length;
        }
        // Fixed header, then the payload length and payload.
        frame.putInt(17 + bodyLength);
        frame.put((byte) 4);
        frame.putInt(0);
        frame.putShort((short) 171);
        frame.putShort(cmdCode);
        frame.putInt(0);
        if (buffer != null) {
            frame.putInt(buffer.length);
            frame.put(buffer);
        } else {
            frame.putInt(0);
        }
        return frame.array();
    }

    @Override
    public final String toString() {
        StringBuilder sb;
        // Only type 0 prints list contents, and an empty list yields an empty string rather than
        // "values=[]".
        switch (this.type) {
            case 0:
                sb = new StringBuilder();
                if (!((List) this.value).isEmpty()) {
                    sb.append("values=");
                    sb.append(Arrays.toString(((List) this.value).toArray()));
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public BaseKeyframeList(Object obj, int i) {
        this.type = i;
        this.value = obj;
    }

    @Override
    public final List getKeyframes() {
        return (List) this.value;
    }

    @Override
    public final boolean isStatic() {
        // Static when there are no keyframes, or exactly one keyframe that is itself static. Two
        // or more keyframes are never static here, even if they are equal.
        boolean z = (((List) this.value).isEmpty() || (((List) this.value).size() == 1 && ((Keyframe) ((List) this.value).get(0)).isStatic())) ? true : false;
        return z;
    }

    /**
     * dispatchMessage calls isConnected and sendFrame on the server's channel instance, not on the
     * receiver-holding object.
     */
    public abstract void close();

    public abstract boolean isConnected();

    public abstract void sendFrame(short cmdCode, byte[] data);
}
