/*
 * Starts and removes the PIN entry step of the sink's connection setup. startPinActivity makes a
 * new PIN, gives a padded form of it to HandoffSinkAdapter, starts the PAKE client with true,
 * installs a verify-result dispatcher and asks the service handler to show the PIN screen with the
 * plain PIN. removePinActivity asks the service to close that screen. InstanceHolder holds one
 * shared instance, and counter and context come from BaseStore.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.os.Handler;

import store.BaseStore;
import handoff.callbacks.CallbackDispatcher;
import util.LogUtils;
import app.handoff15.HandoffManager;
import handoff4.PadCommonUtils;
import handoff.pin.HandoffConnServer;
import app.handoff17.HandoffSinkAdapter;

import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.concurrent.atomic.AtomicInteger;

public final class PinConnManager extends BaseStore {
   /**
    * Set from outside; while it is null, startPinActivity and removePinActivity send no UI
    * message.
    */
   public OnehopAssistantService.ServiceHandler serviceHandler;
   public HandoffConnServer pinState = null;
   /**
    * Whether the pad must verify the phone by PIN before the connection goes on.
    */
   public volatile boolean padNeedPinVerify = false;

   public PinConnManager() {
      super(2, null);
   }

   public final void startPinActivity() {
      LogUtils.logInfo("HandoffSinkPinConnManager", "handleStartPinActivity");
      String pinCode = PadCommonUtils.generatePinCode();
      // setPin receives concatStrings of the PIN and ten zeros, but the UI message below carries
      // the unpadded pinCode.
      String paddedPin = SinkLogHelper.concatStrings(pinCode, "0000000000");
      ((AtomicInteger) counter).set(0);
      HandoffSinkAdapter.getInstance().setPin(paddedPin);
      // PAKE starts before the UI message, so a missing serviceHandler still leaves the exchange
      // running.
      HandoffSinkConnManager.getInstance().startPakeClient(true);
      HandoffSinkAdapter.getInstance().verifyResultCallback = new CallbackDispatcher(this, 10);
      Handler handler = this.serviceHandler;
      if (handler != null) {
         // The device type from getLastConnectDeviceType goes in arg1 and the PIN in obj.
         handler.sendMessage(handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY.getMsgCode(),
               HandoffManager.getInstance().getLastConnectDeviceType((Context) context), 0, pinCode));
      }
   }

   public final boolean isPadNeedPinVerify() {
      return padNeedPinVerify;
   }

   public final void removePinActivity() {
      LogUtils.logInfo("HandoffSinkPinConnManager", "removePinActivity, isCanceledByUser:false");
      Handler handler = this.serviceHandler;
      if (handler != null) {
         // Boolean.FALSE matches the isCanceledByUser:false in the log above.
         handler.sendMessage(handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_REMOVE_PIN_ACTIVITY.getMsgCode(),
               Boolean.FALSE));
      }
   }

   /**
    * Holder idiom: the instance is built on first use of InstanceHolder, and the JVM runs that
    * creation only once.
    */
   public static final class InstanceHolder {
      public static final PinConnManager instance = new PinConnManager();
   }
}
