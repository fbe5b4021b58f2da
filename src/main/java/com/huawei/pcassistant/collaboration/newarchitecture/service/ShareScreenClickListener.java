/*
 * Turns the call-control interface into screen-sharing actions on one shared
 * HandoffShareScreenManagerNew. The two query methods report the PC capability flag and whether
 * media is on the source. The action methods move media between PC and phone, toggle multi-screen,
 * or broadcast disconnect and record-screen requests. start and hold change the manager's audio
 * output mode and refresh flag before they ask for the media switch.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import static util.LogUtils.logInfo;

import android.content.Intent;
import android.util.Log;

import app.handoff10.CallChannelControl;
import app.brarilia.BrariLia;
import protocol.Heartbeat;
import app.handoff.service.ServiceCallback;
import handoff3.VirtualDeviceSwitchManager;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class ShareScreenClickListener implements CallChannelControl {
    private static final String TAG = "HANDoff-HandoffShareScreenManagerNew";

    /**
     * Every method except isConnected reads or changes this manager, so its fields are the state
     * shared with the rest of the program.
     */
    public final HandoffShareScreenManagerNew manager;

    public ShareScreenClickListener(HandoffShareScreenManagerNew manager) {
        this.manager = manager;
    }

    @Override
    public final boolean isActive() {
        // The result depends only on the capability value the manager holds at call time, so later
        // changes to mPcCapability show up here.
        return BrariLia.isFlag8Set(manager.mPcCapability);
    }

    @Override
    public final boolean isConnected() {
        // Reads the switch-manager singleton directly; no field of the manager is involved.
        return VirtualDeviceSwitchManager.getInstance().getMediaOnSource();
    }

    @Override
    public final void setMuted(boolean mute) {
        SinkLogHelper.logStringAndFlag("clickMultiScreenSwitch in capsule: isChecked ", mute, TAG);
        // A true flag is logged as the multi-screen switch being checked and pulls up multi-screen
        // through the manager; false takes the packet path below.
        if (mute) {
            manager.sendPullUpMultiScreenCmd();
        } else {
            // switched off: ask the peer to start mouse mode
            logInfo(TAG, "send start mouse model cmd.");
            Heartbeat cmd = new Heartbeat();
            // Only the sequence field is set before sending; the packet's other fields keep their
            // defaults.
            cmd.sequence = 3;
            ServiceCallback serviceCallback = manager.mServiceCallback;
            // If the service callback is null, the command is skipped without any log.
            if (serviceCallback != null) {
                serviceCallback.onPacket(cmd);
            }
        }
    }

    @Override
    public final void start() {
        // The output mode and refresh flag are updated before the message and the switch request,
        // so the manager's state already says PC when the switch runs.
        manager.mAudioOutputMode = HandoffShareScreenManagerNew.AudioOutputMode.PC.getMode();
        manager.needRefresh = true;
        HandoffShareScreenManagerNew.showInfoMessage(manager, R.string.info_msg_action_switch_meida_pc);
        // The switch manager moves the media to the PC (the sink), as the PC's switch command does.
        VirtualDeviceSwitchManager.getInstance().switchToVirtual();
        logInfo(TAG, "clickSinkRadio: pc video button is clicked");
    }

    @Override
    public final void hold() {
        manager.mAudioOutputMode = HandoffShareScreenManagerNew.AudioOutputMode.PHONE.getMode();
        manager.needRefresh = true;
        HandoffShareScreenManagerNew.showInfoMessage(manager, R.string.info_msg_action_switch_meida_phone);
        // Works like start but uses the phone mode and message and switches media back to the
        // local device.
        VirtualDeviceSwitchManager.getInstance().switchToLocal(205);
        logInfo(TAG, "clickSourceRadio: phone video button is clicked");
    }

    @Override
    public final void release() {
        // Without a context nothing can be broadcast, so the method only logs an error and
        // returns.
        if (manager.context == null) {
            Log.e(TAG, "clickDisConnect: context is null");
            return;
        }
        // The broadcast goes only to this package and to receivers that hold the named permission,
        // and it carries the manager's notify id.
        Intent intent = new Intent("ACTION_DISCONNECT");
        intent.setPackage("com.huawei.pcassistant");
        intent.putExtra("key_notify_id", manager.mNotifyId);
        manager.context
                .sendBroadcast(intent, "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS");
        logInfo(TAG, "clickDisConnect: disconnect button is clicked");
    }

    @Override
    public final void stop() {
        if (manager.context == null) {
            Log.e(TAG, "clickRecordScreen: context is null");
            return;
        }
        // Uses the same null guard and broadcast form as release; only the action string and the
        // log text differ.
        Intent intent = new Intent("ACTION_START_RECORD");
        intent.setPackage("com.huawei.pcassistant");
        intent.putExtra("key_notify_id", manager.mNotifyId);
        manager.context
                .sendBroadcast(intent, "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS");
        logInfo(TAG, "clickRecordScreen: record screen button is clicked");
    }
}
