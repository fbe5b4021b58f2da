/*
 * Singleton that drives pin entry for the nearby-find flow on the HandoffThread looper.
 * NearByFindAuthListener stores a callback naming the current NearByFindConnect and posts a
 * delayed message 2 as the entry timeout. Messages 0, 1 and 2 then carry pin input, cancel and
 * timeout. Input is parsed and sent to checkAuthentication with the owner's pinToken. Cancel and
 * timeout clear the timer, cancel the auth request, and report -131 or -130 respectively to the
 * owner.
 */
package handoff.connect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.dfx.HandoffBdReport;

import app.handoff12.HandoffThread;

import app.handoff2.TextHelper;

import handoff.auth2.HandoffDeviceAuthManager;

import util.LogUtils;

public final class NearByFindPinConnManager {
  /**
   * This stays null until pin entry starts. While it is null, all three pin events are ignored.
   */
  public PinCallback callback = null;

  public static final class SingletonHolder {
    public static final NearByFindPinConnManager INSTANCE = new NearByFindPinConnManager();
  }

  public PinHandler handler = new PinHandler(HandoffThread.ensureLooper());

  public interface PinCallback {}

  public final void removeTimeout() {
    Handler handler = this.handler;
    if (handler != null) {
      handler.removeMessages(2);
    }
  }

  public final class PinHandler extends Handler {
    public PinHandler(Looper looper) {
      super(looper, null);
    }

    @Override
    public final void handleMessage(Message msg) {
      TextHelper.logDebugBuilderInt(
          TextHelper.startBuilder("msg.what:"), msg.what, "Handoff-NearByFindPinConnManager");
      Object obj = msg.obj;
      int w = msg.what;
      switch (w) {
        case 0:
          // Pin input must arrive as a String in obj; any other object is dropped without a log.
          if (obj instanceof String) {
            NearByFindPinConnManager.this.onPinCodeInput((String) obj);
            return;
          }
          return;
        case 1:
          NearByFindPinConnManager.this.onPinCodeCancel();
          return;
        case 2:
          NearByFindPinConnManager.this.onPinCodeTimeout();
          return;
        default:
          Log.w("Handoff-NearByFindPinConnManager", "unknown msg");
          return;
      }
    }
  }

  private void onPinCodeCancel() {
    removeTimeout();
    PinCallback cb = this.callback;
    if (cb != null) {
      NearByFindPinCallback oc = (NearByFindPinCallback) cb;
      Log.w("Handoff-NearByFindConnect", "pin input user cancel");
      NearByFindConnect.notifyCancelPin(oc.owner);
      final NearByFindConnect owner = oc.owner;
      // The network id comes from pairInfo, not from the message, so pairInfo must be non-null
      // here.
      owner.notifyAuthResult(owner.pairInfo.networkId, -131, true);
    } 
  }

  private void onPinCodeTimeout() {
    removeTimeout();
    PinCallback cb = this.callback;
    if (cb != null) {
      NearByFindPinCallback oc = (NearByFindPinCallback) cb;
      Log.w("Handoff-NearByFindConnect", "pin input time out");
      NearByFindConnect.notifyCancelPin(oc.owner);
      final NearByFindConnect owner = oc.owner;
      owner.notifyAuthResult(owner.pairInfo.networkId, -130, true);
    } 
  }

  /**
   * The pin timeout is not removed here. It stays pending until onCheckResult reports success or
   * too many errors.
   */
  private void onPinCodeInput(String pinCode) {
    PinCallback pc = this.callback;
    if (pc == null) {
      return;
    }
    NearByFindPinCallback pcc = (NearByFindPinCallback) pc;
    LogUtils.logInfo("Handoff-NearByFindConnect", "pin input finish");
    final NearByFindConnect owner = pcc.owner;
    try {
      HandoffBdReport.getConnectionEntry().pinEndTime = System.currentTimeMillis();
      HandoffBdReport.getConnectionEntry().pinSubmitTime = System.currentTimeMillis();
      final int pinToken = owner.pinToken;
      // A non-numeric pin throws before the check is sent, so only an error is logged and the flow
      // waits for new input or the timeout. For example, "012345" parses to 12345.
      final int userPinCode = Integer.parseInt(pinCode);
      final Bundle bundle = new Bundle();
      bundle.putInt("pinToken", pinToken);
      bundle.putInt("pinCode", userPinCode);
      bundle.putInt("authType", 1);
      bundle.putInt("REQUEST_NEW", 1);
      HandoffDeviceAuthManager.Holder.INSTANCE
          .checkAuthentication(
              bundle, new NearByFindAuthListener(owner));
    } catch (NumberFormatException e) {
      Log.e("Handoff-NearByFindConnect", "NumberFormatException, pinCode format err");
    }
  }
}
