/*
 * Consumes Android Messages for a HandoffIntelligentManager, and kind chooses between two
 * handlers. Kind 0 takes a DeviceInfoMessage: it records the device id and model on the manager
 * and on PcDeviceManager, reads a feature flag from the PC feature bytes, stores a display name
 * and repoints the file uploader's share callback. Any other kind takes a DeviceNameMessage: it
 * rebuilds the paired-device record for the brMac address with the new name, refreshes hashedId
 * and notifies PcDeviceManager and ControlPanelManager listeners. Both paths report pendingDelete,
 * which the kind-0 path sets, through the manager's service callback. A null message or a payload
 * of another type is ignored.
 */
package app.handoff.message3;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import app.handoff.service.ServiceCallback;
import app.brarilia.BrariLia;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.handoff2.HandoffFileUploader;
import app.handoff6.OneHopNfcShareManager;
import handoff5.PcLogic;
import util.LogUtils;
import util.PairedDeviceStore;

public final class IntelligentLifeHandler implements Consumer {

    public final int kind;

    public final HandoffIntelligentManager owner;

    @Override
    public void accept(Object input) {
        switch (kind) {
            case 0: {
                HandoffIntelligentManager manager = owner;
                Message message = (Message) input;
                // Throws if owner is null, even when the message itself is null.
                Objects.requireNonNull(manager);
                if (message != null) {
                    Object payload = message.obj;
                    if (payload instanceof DeviceInfoMessage) {
                        DeviceInfoMessage info = (DeviceInfoMessage) payload;
                        int type = info.type;
                        String devName = info.deviceId;
                        String deviceTypeName = info.deviceName;
                        String deviceTypeId = info.deviceModel;
                        StringBuilder logBuilder = new StringBuilder();
                        StringBuilder prodIdPart = logBuilder.append("onReceiveIntelligentLifeNotification prodId : ").append(devName);
                        StringBuilder typeNamePart = prodIdPart.append(", deviceTypeName : ").append(deviceTypeName);
                        StringBuilder typeIdPart = typeNamePart.append(", deviceTypeId : ");
                        SinkLogHelper.appendAndLog(typeIdPart, deviceTypeId, "HandoffInteglligentManagerNew");
                        // Only type 0 recomputes the feature flag; other types leave pendingDelete
                        // as it was.
                        if (type == 0) {
                            byte[] features = manager.pcFeatures;
                            boolean supported = BrariLia.pcSupported;
                            boolean hasFeature;
                            // Needs at least 27 bytes with index 26 equal to exactly 1; for
                            // example 27 bytes ending in 1 gives true, while 26 bytes or a value
                            // of 2 gives false.
                            if (features != null && features.length - 1 >= 26 && features[26] == 1) {
                                hasFeature = true;
                            } else {
                                hasFeature = false;
                            }
                            // The other branch passes this stored flag to onFlags after a name
                            // change.
                            manager.pendingDelete = hasFeature;
                            ServiceCallback serviceCallback = manager.callback;
                            if (serviceCallback != null) {
                                serviceCallback.onFlags(0, false, hasFeature);
                            }
                        }

                        PcDeviceManager.getInstance().setDeviceTypeId(deviceTypeId);
                        // The manager's deviceName takes the message's deviceId, and deviceType
                        // takes its deviceModel.
                        manager.deviceName = devName;
                        manager.deviceType = deviceTypeId;
                        String macAddress = HandoffIntelligentManager.brMac;
                        String pairedName = PairedDeviceStore.getDeviceInfoField2(macAddress);
                        StringBuilder pairedBuilder = new StringBuilder();
                        StringBuilder pairedPart = pairedBuilder.append("PairedDeviceName : ").append(HandoffIntelligentManager.hashedId);
                        StringBuilder queriedPart = pairedPart.append(", queryPairedDeviceName : ").append(pairedName);
                        LogUtils.logInfo("HandoffInteglligentManagerNew", queriedPart.toString());
                        String displayName;
                        // The name stored for the paired device is preferred, and hashedId is used
                        // when that name is null or empty.
                        if (TextUtils.isEmpty(pairedName)) {
                            displayName = HandoffIntelligentManager.hashedId;
                        } else {
                            displayName = pairedName;
                        }

                        // Arguments go in the order display name, device id, device type; the
                        // name-change branch reuses this call with the new name.
                        manager.putDeviceInfo(displayName, manager.deviceName, manager.deviceType);
                        // Replaces whatever share callback the HiChain helper singleton held
                        // before.
                        // The share callback is the one of the NFC share manager of this PC's
                        // channel.
                        OneHopNfcShareManager shareManager = PcLogic.getInstance().nfcShareManagers
                                .get(PcDeviceManager.getInstance().channelId);
                        // When no share manager is registered for the current channel, the
                        // uploader's callback is cleared to null.
                        HandoffFileUploader.getInstance().shareCallback = shareManager == null ? null : shareManager.mCallback;
                    }
                }

                return;
            }
            default: {
                HandoffIntelligentManager manager = owner;
                Message message = (Message) input;
                Objects.requireNonNull(manager);
                if (message != null) {
                    Object payload = message.obj;
                    if (payload instanceof DeviceNameMessage) {
                        String oldHash = ((DeviceNameMessage) payload).name;
                        // Stops before touching the paired-device store, so a null name changes
                        // nothing.
                        if (oldHash == null) {
                            android.util.Log.e("HandoffInteglligentManagerNew", "device name is null ");
                            return;
                        }

                        String strMacAddress = HandoffIntelligentManager.brMac;
                        // Every other field is read before the record is removed, so the re-added
                        // record differs only in the name argument.
                        int deviceType = PairedDeviceStore.getDeviceType(strMacAddress);
                        int credibleValue = PairedDeviceStore.getCredibleValue(strMacAddress);
                        String infoField4 = PairedDeviceStore.getDeviceInfoField4(strMacAddress);
                        String infoField5 = PairedDeviceStore.getDeviceInfoField5(strMacAddress);
                        int accountType = PairedDeviceStore.getAccountType(strMacAddress);
                        // The remove must come before the add, since the add rebuilds the record
                        // under the same address.
                        PairedDeviceStore.removePairedDevice(strMacAddress);
                        PairedDeviceStore.addPairedDevice(strMacAddress, deviceType, oldHash, credibleValue, infoField4, infoField5, accountType, "INVALID_STRING");
                        // Read back from the store, so hashedId matches what addPairedDevice
                        // actually saved.
                        HandoffIntelligentManager.hashedId = PairedDeviceStore.getDeviceInfoField2(strMacAddress);
                        String currentName = manager.deviceName;
                        String currentType = manager.deviceType;
                        // Keeps the current device id and type and replaces only the display name.
                        manager.putDeviceInfo(oldHash, currentName, currentType);
                        BrariLia.lastHash = oldHash;
                        PcDeviceManager pcDevice = PcDeviceManager.getInstance();
                        // Holds the list's monitor while it calls each listener; code that changes
                        // the list must lock the same object to avoid concurrent changes.
                        synchronized (pcDevice.listeners) {
                            for (PcDeviceManager.DeviceListener listener : pcDevice.listeners) {
                                listener.onDeviceIdChanged(oldHash);
                            }

                        }

                        ControlPanelManager instance = ControlPanelManager.instance;
                        Lock readLock = instance.readLock;
                        // The read lock stays held while every callback runs and is released in
                        // finally even if one throws; the cast means the listeners field must be
                        // an ArrayList.
                        readLock.lock();
                        try {
                            ArrayList listenerList = (ArrayList) instance.listeners;
                            Iterator iterator = listenerList.iterator();

                            while (iterator.hasNext()) {
                                ControlPanelManager.ValueCallback callback = (ControlPanelManager.ValueCallback) iterator.next();
                                callback.onValue(oldHash);
                            }
                        } finally {
                            readLock.unlock();
                        }

                        ServiceCallback serviceCallback = manager.callback;
                        if (serviceCallback != null) {
                            // Sends the flag from the most recent type-0 device-info message, not
                            // a value computed here.
                            serviceCallback.onFlags(0, false, manager.pendingDelete);
                        }
                    }
                }

                return;
            }
        }
    }

    public IntelligentLifeHandler(HandoffIntelligentManager manager, int kind) {
        this.kind = kind;
        this.owner = manager;
    }
}
