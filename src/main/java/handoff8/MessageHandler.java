/*
 * Routes thirty fixed callbacks through one BiConsumer class, where each instance's integer type
 * selects one branch of accept. Types 0–4 close or tear down the object passed as the second
 * argument and ignore the first. Types 5–22 act on a VeldaLin instance, taking parameters from an
 * Android Message and its data bundle. Types 23–29 forward events to the WirelessListener held by
 * a VeldaLinManager2. The VeldaLin branches share its state, handler, controller, connectDevice,
 * targetConnecting and timing fields and schedule handler messages for one another, so type 16
 * must run before type 22 for its connect-time measurement to mean anything.
 */
package handoff8;

import static com.huawei.pcassistant.continuity.veldalin.VeldaLin.ProjectionState.AUTH_STATE;
import static com.huawei.pcassistant.continuity.veldalin.VeldaLin.ProjectionState.CONNECTED_STATE;
import static com.huawei.pcassistant.continuity.veldalin.VeldaLin.ProjectionState.CONNECTING_STATE;
import static com.huawei.pcassistant.continuity.veldalin.VeldaLin.ProjectionState.IDLE_STATE;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.common.util.radar.RadarTableBase;
import com.huawei.pcassistant.continuity.veldalin.DisconnectTask;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.VeldaLinController;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

import projection.ui.ProjectionUiState;
import app.handoff.session.SessionChannel;
import app.handoff15.AnimationUtils2;
import app.projection.NfcData;
import app.projection.ProjectionActivityLauncher;
import app.veldalin.DeviceList;
import app.veldalin.WirelessListener;
import app.veldalin.VeldaLinManager2;
import channel.ChannelBase;
import app.handoff2.TextHelper;
import util.LogUtils;

/**
 * 按类型序号分派的回调集合，以 BiConsumer 的形式供各处使用。
 */
public final class MessageHandler implements BiConsumer {
  // SessionConnectBase, ChannelBase
  public static final MessageHandler quitHandlerLooper = new MessageHandler(
      0);
  /**
   * Each public constant is a preallocated instance whose number picks the matching case in
   * accept, so callers share these objects instead of constructing new ones.
   */
  public static final MessageHandler stopClient = new MessageHandler(
      1);
  public static final MessageHandler releaseHandlerLooper = new MessageHandler(
      2);

  // SessionChannel
  public static final MessageHandler closeStream = new MessageHandler(
      3);

  // RadarTableBase
  public static final MessageHandler stopRadar = new MessageHandler(
      4);

  // VeldaLin
  public static final MessageHandler stopController = new MessageHandler(
      5);
  public static final MessageHandler failConnect = new MessageHandler(
      6);
  public static final MessageHandler enableWifiMode = new MessageHandler(
      7);
  public static final MessageHandler startPinCodeActivity = new MessageHandler(
      8);
  public static final MessageHandler handleProjectionEvent = new MessageHandler(
      9);
  public static final MessageHandler handleSetupProjection = new MessageHandler(
      10);
  public static final MessageHandler showConfirmDialog = new MessageHandler(
      11);
  public static final MessageHandler resetAfterFailure = new MessageHandler(
      12);
  public static final MessageHandler processAnimation = new MessageHandler(
      13);
  public static final MessageHandler disconnectController = new MessageHandler(
      14);
  public static final MessageHandler checkProjectionFailure = new MessageHandler(
      15);
  public static final MessageHandler startConnect = new MessageHandler(
      16);
  public static final MessageHandler resetProjectionState = new MessageHandler(
      17);
  public static final MessageHandler cancelProjection = new MessageHandler(
      18);
  public static final MessageHandler delayStopScan = new MessageHandler(
      19);
  public static final MessageHandler handleDelayedStop = new MessageHandler(
      20);
  public static final MessageHandler connectTimeout = new MessageHandler(
      21);
  public static final MessageHandler handleDeviceReturn = new MessageHandler(
      22);

  // VeldaLinManager2
  public static final MessageHandler handleDeviceAdd = new MessageHandler(
      23);
  public static final MessageHandler dispatchEvent = new MessageHandler(
      24);
  public static final MessageHandler handleDeviceRemove = new MessageHandler(
      25);
  public static final MessageHandler handleConnectSuccess = new MessageHandler(
      26);
  public static final MessageHandler handleConnectFail = new MessageHandler(
      27);
  public static final MessageHandler handleScanFinish = new MessageHandler(
      28);
  public static final MessageHandler handleDisconnectSuccess = new MessageHandler(
      29);

  /**
   * Fixed at construction and read only by the switch in accept; values 0 to 28 have their own
   * branch, and any other value goes to the default branch.
   */
  public final int type;

  /**
   * Any int is accepted without a range check, so a value outside 0 to 28 quietly gets the default
   * behaviour described at the end of accept.
   */
  public MessageHandler(int type) {
    this.type = type;
  }

  /**
   * Both arguments are cast to the types that the selected branch expects, so passing the wrong
   * pair for a type fails with ClassCastException before any work is done.
   */
  @Override
  @SuppressWarnings("unchecked")
  public final void accept(Object target, Object args2) {
    switch (this.type) {
      case 0:
        final Integer msg0 = (Integer) target;
        final SessionConnectBase imp = (SessionConnectBase) args2;

        // quitSafely lets messages that are already due finish and then stops the loop; clearing
        // the field afterwards turns a second call into a no-op, and a null handler does nothing
        // at all.
        Handler h = imp.handler;
        if (h != null) {
          Looper looper = h.getLooper();
          if (looper != null)
            looper.quitSafely();
          imp.handler = null;
        }
        break;

      case 1:
        final String msg1 = (String) target;
        final ChannelBase channel = (ChannelBase) args2;

        // The String first argument is cast but not used; only the channel's closeChannel call has
        // an effect.
        channel.closeChannel();
        break;

      case 2:
        final Integer msg2 = (Integer) target;
        final SessionConnectBase imp2 = (SessionConnectBase) args2;

        // Same steps as type 0: quit the handler's looper safely, then drop the reference so that
        // later calls skip it.
        Handler h2 = imp2.handler;
        if (h2 != null) {
          Looper looper = h2.getLooper();
          if (looper != null)
            looper.quitSafely();
          imp2.handler = null;
        }
        break;

      case 3:
        final String msg3 = (String) target;
        final SessionChannel ch = (SessionChannel) args2;

        // As with types 1 and 4, the first argument only has to have the right cast type and does
        // not affect what is closed.
        ch.close();
        break;

      case 4:
        final Integer msg4 = (Integer) target;
        final RadarTableBase radarTable = (RadarTableBase) args2;

        // Calls deInit on the radar table given as the second argument; the Integer in the first
        // argument is ignored.
        radarTable.deInit();
        break;

      case 5:
        final VeldaLin proj5 = (VeldaLin) target;
        final Message msg5 = (Message) args2;

        // Despite the constant's name, this branch starts a search on the controller; a null
        // controller is only logged, and the Message argument is not read.
        VeldaLinController controller = proj5.controller;
        if (controller == null) {
          Log.e(VeldaLin.TAG, "mController is null");
        } else
          controller.startSearch();
        break;

      case 6:
        final VeldaLin proj6 = (VeldaLin) target;
        final Message msg6 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG,
            "Projection failed, msg: connectDevice failed, mProjectionState to IDLE_STATE");
        // Moving to IDLE_STATE before the dialog and connect message go out leaves the object
        // ready for a new attempt, and removing message 9 cancels the 65000 ms delayed message
        // that type 16 schedules.
        proj6.state = IDLE_STATE;
        proj6.dismissProjectionDialog(2);
        proj6.sendConnectMessage(4);
        proj6.handler.removeMessages(9);
        break;


      case 7:
        final VeldaLin proj7 = (VeldaLin) target;
        final Message msg7 = (Message) args2;

        try {
          // setWifiMode is looked up by reflection with a (Context, int) signature; the Class
          // object passed as receiver is ignored only when the method is static, and any
          // reflection failure is caught and logged without changing the mode.
          Class<?> wifiManagerClass = WifiManagerEx.class;
          Method method = wifiManagerClass.getDeclaredMethod("setWifiMode", Context.class,
              Integer.TYPE);
          Object invoke = method.invoke(wifiManagerClass, proj7.context,
              1004);
          LogUtils.logInfo(VeldaLin.TAG, "setWifiMode: " + invoke);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
                 InvocationTargetException | IllegalArgumentException e) {
          Log.e(VeldaLin.TAG, "Exception occurred when setWifiMode.");
        }
        break;

      case 8:
        final VeldaLin proj8 = (VeldaLin) target;
        final Message msg8 = (Message) args2;

        // The "dmsdpStatus" string, defaulting to an empty string, is passed on as the
        // "jumpActivity" extra, and the parcelable device goes along as "device".
        Bundle bundle = msg8.getData();
        String activityName = bundle.getString("dmsdpStatus", "");
        Context context = proj8.context;
        DMSDPDevice dmsdpDevice = (DMSDPDevice) msg8.getData().getParcelable("dmsdpDevice");
        Intent intent = new Intent(context, ProjectionPinCodeActivity.class);
        intent.putExtra("jumpActivity", activityName);
        intent.putExtra("device", dmsdpDevice);
        // FLAG_ACTIVITY_NEW_TASK is what lets startActivity work from a context that is not an
        // Activity; a missing activity is logged rather than thrown.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Log.e("VeldaLin:ProjectionPinCodeActivity",
              "startPinCodeActivity: ProjectionPinCodeActivity not found exception");
        }
        break;

      case 9:
        final VeldaLin proj9 = (VeldaLin) target;
        final Message msg9 = (Message) args2;

        // Only a Message whose obj is NfcData starts system projection; any other payload,
        // including null, is dropped without a log.
        Object data = msg9.obj;
        if (data instanceof NfcData) {
          proj9.startSysProjection((NfcData) data);
        }
        break;

      case 10:
        final VeldaLin proj10 = (VeldaLin) target;
        final Message msg10 = (Message) args2;

        // Only shows the in-progress toast with the instance's own context; the Message is not
        // read.
        proj10.showProjectionInProgressToast(proj10.context);
        break;

      case 11:
        final VeldaLin proj11 = (VeldaLin) target;
        final Message msg11 = (Message) args2;

        // isSmartDisplay is false when presentNfcMsg is null; otherwise it compares nfcModel with
        // a fixed string, ignoring case, and the result goes into the confirm intent.
        final boolean isSmartDisplay =
            proj11.presentNfcMsg != null ? "54313030".equalsIgnoreCase(proj11.presentNfcMsg.nfcModel) : false;
        LogUtils.checkModuleLoggable(ProjectionActivityLauncher.LOG_TAG);
        Intent confirmIntent = ProjectionActivityLauncher.buildActivityIntent("startCommonActivity",
            "showProjectionConfirmDialog");
        confirmIntent.putExtra("isSmartDisplay", isSmartDisplay);
        // The intent is stored in ProjectionUiState before the activity starts, so the shared UI
        // state already holds it when the activity launches.
        ProjectionUiState.getInstance().intent = confirmIntent;
        ProjectionActivityLauncher.startBaseActivity(proj11.context, confirmIntent);
        // Removing any pending message 17 before sending a new one keeps a single delayed message
        // and restarts its 30000 ms delay from now; with a null handler nothing is scheduled.
        if (proj11.handler != null) {
          proj11.handler.removeMessages(17);
          proj11.handler.sendEmptyMessageDelayed(17, 30000L);
        }
        break;

      case 12:
        final VeldaLin proj12 = (VeldaLin) target;
        final Message msg12 = (Message) args2;

        // The dialog is dismissed first, then the confirm result is recorded as false, and only
        // then is the projection cancelled.
        proj12.dismissProjectionDialog(2);
        proj12.setConfirmResult(false);
        proj12.cancelProjection();
        break;

      case 13:
        final VeldaLin proj13 = (VeldaLin) target;
        final Message msg13 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG, "processAnimation");
        // The animation runs only when a connectDevice has been recorded, which type 16 does;
        // otherwise the error is just logged.
        if (proj13.connectDevice == null) {
          Log.e(VeldaLin.TAG, "mTargetDevice is invalid");
        } else {
          AnimationUtils2.startAnimation(proj13.context, proj13.bitmap);
        }
        break;

      case 14:
        final VeldaLin proj14 = (VeldaLin) target;
        final Message msg14 = (Message) args2;

        // Stops the search with both flags set to true, the same call that types 16, 18, 20, 21
        // and 22 make.
        VeldaLinController controller2 = proj14.controller;
        if (controller2 == null) {
          Log.e(VeldaLin.TAG, "mController is null");
        } else
          controller2.stopSearch(true, true);
        break;

      case 15:
        final VeldaLin proj15 = (VeldaLin) target;
        final Message msg15 = (Message) args2;

        // On a first projection the failure screen appears only when the device list is empty; on
        // later projections it always appears.
        if (proj15.isFirstProjection) {
          boolean isEmptyListFirst = false;
          DeviceList adapter = proj15.controller.deviceCallback;
          // When the adapter is null, isEmptyListFirst stays false, so no failure activity starts.
          if (adapter == null) {
            Log.e(VeldaLinController.TAG, "mAdapter is null");
          } else {
            // The size is read while holding the adapter's monitor, matching code that locks the
            // same adapter when it changes the device list.
            synchronized (adapter) {
              isEmptyListFirst = (adapter.devices.size() == 0);
            }
          }
          if (isEmptyListFirst) {
            ProjectionActivityLauncher.startCommonActivity(proj15.context,
                "type_first_projection_failed");
          }
        } else {
          ProjectionActivityLauncher.startCommonActivity(proj15.context,
              "type_non_first_projection_failed");
        }
        break;

      case 16:
        final VeldaLin proj16 = (VeldaLin) target;
        final Message msg16 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG, "Enter handleMessageStartConnect.");
        // A repeated start message while a connect is already under way is ignored, so two
        // connects never overlap on this path.
        if (proj16.state == CONNECTING_STATE) {
          LogUtils.logInfo(VeldaLin.TAG, "there is CONNECTING_STATE , return");
          break;
        }
        // Pending messages 3 and 8 are dropped; 8 is the delayed message that type 19 schedules
        // 8000 ms out.
        if (proj16.handler != null) {
          proj16.handler.removeMessages(3);
          proj16.handler.removeMessages(8);
        }
        if (proj16.handler == null) {
          Log.e(VeldaLin.TAG, "Set connect time out error : mHandler is null.");
        } else {
          LogUtils.logInfo(VeldaLin.TAG, "Set connect time out, TIME_OUT_DURATION : 65000");
          // The 65000 ms message 9 is re-armed from now; types 6 and 18 and the failed connect
          // below remove it again.
          proj16.handler.removeMessages(9);
          proj16.handler.sendEmptyMessageDelayed(9, 65000L);
        }
        // Without "deviceData" in the bundle nothing else happens, but the message 9 scheduled
        // above stays pending.
        ProjectionDeviceData deviceData = (ProjectionDeviceData) msg16.getData().getParcelable("deviceData");
        if (deviceData == null) {
          Log.e(VeldaLin.TAG, "deviceData is null");
        } else {
          VeldaLinController controller3 = proj16.controller;
          // Breaking here leaves the switch with the state unchanged while message 9 is still
          // scheduled.
          if (controller3 == null) {
            Log.e(VeldaLin.TAG, "Error stopping scan when connecting, mController is null.");
            break;
          } else {
            // The second stopSearch flag follows the device's connectable flag: true for a
            // connectable device, false otherwise.
            if (deviceData.isConnectable()) {
              controller3.stopSearch(true, true);
            } else {
              controller3.stopSearch(true, false);
            }
          }
          LogUtils.logInfo(VeldaLin.TAG, "mProjectionState to CONNECTING_STATE");
          // The state is set before the controller call, so a start message that arrives during
          // the connect stops at the CONNECTING_STATE check above.
          proj16.state = CONNECTING_STATE;
          proj16.targetConnecting = true;
          deviceData.eventId = 10000;
          proj16.connectDevice = deviceData;
          // The controller and this instance hold the same device object, and type 22 compares its
          // address with the returned device.
          proj16.controller.connectedDevice = proj16.connectDevice;
          // On a first projection a failed connect sends message 11 one second later and leaves
          // the state as CONNECTING_STATE here.
          if (proj16.isFirstProjection) {
            boolean isConnected = proj16.controller.connectDevice(deviceData);
            if (!isConnected && proj16.handler != null) {
              proj16.handler.sendEmptyMessageDelayed(11, 1000L);
            }
          } else {
            // Example: searchStartTime 1000 and a current time of 4500 give timeCost 3500,
            // reported under 64 for a connectable device or 29 otherwise; a difference of zero or
            // less is not reported.
            long timeCost = System.currentTimeMillis() - proj16.searchStartTime;
            if (timeCost > 0) {
              if (deviceData.isConnectable()) {
                proj16.reportProjectionTime(64, timeCost);
              } else {
                proj16.reportProjectionTime(29, timeCost);
              }
            }
            boolean isConnected = proj16.controller.connectDevice(deviceData);
            // A failed connect returns the state to IDLE_STATE, shows the failure UI and cancels
            // message 9, because the attempt is already over.
            if (!isConnected) {
              Log.w(VeldaLin.TAG, "ConnectDevice return fail, mProjectionState to IDLE_STATE.");
              proj16.state = IDLE_STATE;
              proj16.showDefaultProjectionFailed();
              if (proj16.handler != null) {
                proj16.handler.removeMessages(9);
              }
            } else {
              LogUtils.logInfo(VeldaLin.TAG,
                  "ConnectDevice return success, try to stop loading animation.");
              // stopLoadingAnimation returns the delay used to send message 18, so that message
              // waits for the animation to stop.
              long delay = proj16.stopLoadingAnimation(6);
              if (proj16.handler != null) {
                proj16.handler.sendEmptyMessageDelayed(18, delay);
              }
            }
          }
          // Set only when deviceData is present and the controller is non-null; type 22 subtracts
          // this value to get the connect duration.
          proj16.lastScanTime = System.currentTimeMillis();
        }
        break;

      case 17:
        final VeldaLin proj17 = (VeldaLin) target;
        final Message msg17 = (Message) args2;

        proj17.showDefaultProjectionFailed();
        break;

      case 18:
        final VeldaLin proj18 = (VeldaLin) target;
        final Message msg18 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG, "Cancel projection, need to delete MESSAGE_STOP_SCAN_DELAYED");
        // Removing messages 8 and 9 first keeps the delayed stop-scan message and the 65000 ms
        // message from firing after the cancel.
        Handler handler = proj18.handler;
        if (handler != null) {
          handler.removeMessages(8);
          handler.removeMessages(9);
        }
        if (proj18.controller != null) {
          // The disconnect task is handed to the controller's executor while holding the
          // controller's monitor; stopSearch is called after the lock is released.
          synchronized (proj18.controller) {
            LogUtils.logInfo(VeldaLinController.TAG, "Disconnect device.");
            proj18.controller.executor.execute(new DisconnectTask(proj18.controller));
          }
          proj18.controller.stopSearch(true, true);
        }
        break;

      case 19:
        final VeldaLin proj19 = (VeldaLin) target;
        final Message msg19 = (Message) args2;

        // Re-sending message 8 restarts the 8000 ms delay, so repeated calls push the delayed stop
        // back rather than stacking messages.
        if (proj19.handler == null) {
          Log.e(VeldaLin.TAG, "Send delay stop scan message error : mHandler is null.");
        } else {
          LogUtils.logInfo(VeldaLin.TAG,
              "Send delay stop scan message, delay time : 8000");
          proj19.handler.removeMessages(8);
          proj19.handler.sendEmptyMessageDelayed(8,
              8000L);
        }
        // A missing "tvIndication" or "secToken" key is stored as an empty string;
        // targetConnecting is cleared before the search restarts.
        proj19.targetDeviceId = msg19.getData().getString("tvIndication", "");
        proj19.targetConnecting = false;
        proj19.secToken = msg19.getData().getString("secToken", "");
        proj19.controller.startSearch();
        break;

      case 20:
        final VeldaLin proj20 = (VeldaLin) target;
        final Message msg20 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG,
            "Start to handle delayed stop scan msg, mProjectionState to IDLE_STATE");

        // The search is stopped before deInit, and the state goes to IDLE_STATE before the loading
        // animation is stopped with code 7.
        proj20.controller.stopSearch(true, true);
        proj20.controller.deInit();
        proj20.state = IDLE_STATE;
        long stopDelay = proj20.stopLoadingAnimation(7);
        // state was set to IDLE_STATE just before, so unless stopLoadingAnimation changes it, only
        // targetConnecting decides whether message 2 is sent after the returned delay.
        if (proj20.state != CONNECTED_STATE && !proj20.targetConnecting) {
          if (proj20.handler != null) {
            proj20.handler.sendMessageDelayed(proj20.handler.obtainMessage(2),
                stopDelay);
          } else {
            Log.e(VeldaLin.TAG, "sendConnectMessage: null mConnHandler - msgId 2");
          }
        }
        proj20.reportEvent(23);
        break;

      case 21:
        final VeldaLin proj21 = (VeldaLin) target;
        final Message msg21 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG, "Connect time out, mProjectionState to IDLE_STATE");
        // After a connect timeout the search stops, the controller is deinitialised and
        // switchVeldaLin(false) is called before the state goes to IDLE_STATE and the failure UI
        // shows.
        proj21.controller.stopSearch(true, true);
        proj21.controller.deInit();
        proj21.switchVeldaLin(false);
        proj21.state = IDLE_STATE;
        proj21.showDefaultProjectionFailed();
        break;

      case 22:
        final VeldaLin proj22 = (VeldaLin) target;
        final Message msg22 = (Message) args2;

        LogUtils.logInfo(VeldaLin.TAG, "Handle Message device return.");
        // The target is no longer connecting whether or not the return succeeded, and the search
        // is stopped in both cases.
        proj22.targetConnecting = false;
        proj22.controller.stopSearch(true, true);
        Bundle bundle22 = msg22.getData();
        // A bundle without "isSuccess" counts as a failure, and a missing "failReason" defaults to
        // 10.
        boolean returnSuccess = bundle22.getBoolean("isSuccess", false);
        ProjectionDeviceData deviceReturn = (ProjectionDeviceData) msg22.getData().getParcelable("deviceData");
        if (!returnSuccess) {
          Log.w(VeldaLin.TAG, "onDeviceReturnFail");
          proj22.controller.deInit();
          int reason = bundle22.getInt("failReason", 10);
          proj22.dismissProjectionDialog(1);
          // Example: reason 10 sends connect message 4 after dropping message 18; reasons 2, 3, 5
          // and 6 send nothing.
          if ((reason != 2)
              && (reason != 3)
              && (reason != 5)
              && (reason != 6)) {
            LogUtils.logInfo(VeldaLin.TAG, "Send connect fail message.");
            if (proj22.handler != null) {
              proj22.handler.removeMessages(18);
            }
            proj22.sendConnectMessage(4);
          }
          // Reasons 2 and 3 move the state to AUTH_STATE and report nothing; every other reason
          // moves it to IDLE_STATE and reports an event.
          if ((reason == 2)
              || (reason == 3)) {
            Log.w(VeldaLin.TAG, "Projection failed, mProjectionState to AUTH_STATE");
            proj22.state = AUTH_STATE;
          } else {
            LogUtils.logInfo(VeldaLin.TAG, "onDeviceReturnFail,mProjectionState to IDLE_STATE.");
            proj22.state = IDLE_STATE;
            // The event reported is 66 for a connectable returned device and 25 otherwise,
            // including when deviceData is missing.
            if (deviceReturn != null && deviceReturn.isConnectable()) {
              proj22.reportEvent(66);
            } else {
              proj22.reportEvent(25);
            }
          }
        } else {
          LogUtils.logInfo(VeldaLin.TAG, "Connect successfully, mProjectionState to CONNECTED_STATE");
          proj22.state = CONNECTED_STATE;
          // lastScanTime comes from type 16; for example 12000 against a current time of 15000
          // reports 3000 under 65 for a connectable device or 30 otherwise, and no report is made
          // when the difference is zero or less.
          long connectTime = System.currentTimeMillis() - proj22.lastScanTime;
          if (connectTime > 0) {
            if (deviceReturn != null && deviceReturn.isConnectable()) {
              proj22.reportProjectionTime(65,
                  connectTime);
            } else {
              proj22.reportProjectionTime(30, connectTime);
            }
          }
          ProjectionDeviceData targetDeviceData =
              (ProjectionDeviceData) msg22.getData().getParcelable("deviceData");
          // A pair relation is added only when both devices are known, their addresses match per
          // isSameDevice and hasValidNfcData is false.
          if (proj22.connectDevice == null || targetDeviceData == null) {
            Log.w(VeldaLin.TAG, "Target device or device data is null.");
          } else {
            if (!ProjectionDeviceData.isSameDevice(proj22.connectDevice.deviceAddress,
                targetDeviceData.deviceAddress)) {
              Log.w(VeldaLin.TAG, "Target device address is different from the connected device.");
            } else {
              if (proj22.hasValidNfcData()) {
                Log.w(VeldaLin.TAG, "mNfcData is HiDotTag, return.");
              } else {
                proj22.addPairRelation(proj22.getNfcSn(),
                    targetDeviceData.deviceAddress, targetDeviceData.devName);
              }
            }
          }
          LogUtils.logInfo(VeldaLin.TAG, "Set wireless switch state : 1");
          // Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission; without it this
          // call throws SecurityException before the dialog is dismissed.
          Settings.Global.putInt(proj22.context.getContentResolver(),
              "wireless_projection_state", 1);
          proj22.dismissProjectionDialog(1);
          // Only later projections stop the loading animation here; releaseProjectionResource runs
          // last on every success.
          if (!proj22.isFirstProjection) {
            proj22.stopLoadingAnimation(6);
          }
          proj22.releaseProjectionResource();
        }
        break;

      case 23:
        final VeldaLinManager2 providers = (VeldaLinManager2) target;
        final Message msg23 = (Message) args2;

        // Devices are passed on only when obj is ProjectionDeviceData and ready is false; this
        // branch calls onDeviceUpdated.
        WirelessListener callback = providers.projectionInterface;
        if (callback == null) {
          Log.e(VeldaLinManager2.TAG, "HandleDeviceAdd: callback is null.");
        } else {
          if (msg23.obj instanceof ProjectionDeviceData) {
            ProjectionDeviceData device = (ProjectionDeviceData) msg23.obj;
            if (!providers.ready) {
              callback.onDeviceUpdated(device);
            }
          }
        }
        break;

      case 24:
        final VeldaLinManager2 manager = (VeldaLinManager2) target;
        final Message msg24 = (Message) args2;

        // Both checks return instead of break, which has the same effect because nothing follows
        // the switch in accept.
        if (!(msg24.obj instanceof Event)) {
          Log.e(VeldaLinManager2.TAG, "Message obj type is not event or mCallback is null.");
          return;
        }
        WirelessListener callback24 = manager.projectionInterface;
        if (callback24 == null) {
          Log.e(VeldaLinManager2.TAG, "Message obj type is not event or mCallback is null.");
          return;
        }
        Event event = (Event) msg24.obj;
        // Field a holds the event code, and each listed code maps to one listener call; other
        // codes only trigger checkModuleLoggable.
        switch (event.a) {
          case 3106:
            callback24.onStop();
            break;

          case 3107:
            callback24.onReady();
            break;

          case 3109:
            callback24.onStart();
            break;

          case 3102:
            callback24.onProfileConnected();
            break;

          case 3100:
            // For code 3100, onConnectionStatus receives null when the event is not a
            // ConnectionStatusEvent, so the listener must accept null.
            ConnectionStatusEvent connectionStatus = null;
            if (event instanceof ConnectionStatusEvent) {
              connectionStatus = (ConnectionStatusEvent) event;
              TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HiSight connect allow status: "),
                  connectionStatus.d, VeldaLinManager2.TAG);
            }
            callback24.onConnectionStatus(connectionStatus);
            break;

          case 3101:
            // For code 3101, an event that is not a ConnectionStatusEvent is dropped, because
            // onError needs its d field.
            if (event instanceof ConnectionStatusEvent) {
              ConnectionStatusEvent connectionStatus24 = (ConnectionStatusEvent) event;
              TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HiSight connect failed reason:"),
                  connectionStatus24.d, VeldaLinManager2.TAG);
              callback24.onError(connectionStatus24.d);
            }
            break;

          default:
            LogUtils.checkModuleLoggable(VeldaLinManager2.TAG);
        }
        break;

      case 25:
        final VeldaLinManager2 manager25 = (VeldaLinManager2) target;
        final Message msg25 = (Message) args2;

        // Mirrors type 23 but calls onDeviceFound, and it too passes nothing on while ready is
        // true.
        WirelessListener callback25 = manager25.projectionInterface;
        if (callback25 == null) {
          Log.e(VeldaLinManager2.TAG, "HandleDeviceRemove: callback is null.");
        } else {
          if (msg25.obj instanceof ProjectionDeviceData) {
            ProjectionDeviceData device25 = (ProjectionDeviceData) msg25.obj;
            if (!manager25.ready) {
              callback25.onDeviceFound(device25);
            }
          }
        }
        break;

      case 26:
        final VeldaLinManager2 manager26 = (VeldaLinManager2) target;
        final Message msg26 = (Message) args2;

        // Type 26 reports the device with true and type 27 with false, through the same
        // onDeviceChanged call, and neither checks ready.
        WirelessListener callback26 = manager26.projectionInterface;
        if (callback26 == null) {
          Log.e(VeldaLinManager2.TAG, "HandleConnectSuccess: callback is null.");
        } else {
          if (msg26.obj instanceof ProjectionDeviceData) {
            ProjectionDeviceData device26 = (ProjectionDeviceData) msg26.obj;
            callback26.onDeviceChanged(device26, true);
          }
        }
        break;

      case 27:
        final VeldaLinManager2 manager27 = (VeldaLinManager2) target;
        final Message msg27 = (Message) args2;

        WirelessListener callback27 = manager27.projectionInterface;
        if (callback27 == null) {
          Log.e(VeldaLinManager2.TAG, "HandleConnectFail: callback is null.");
        } else {
          if (msg27.obj instanceof ProjectionDeviceData) {
            ProjectionDeviceData device27 = (ProjectionDeviceData) msg27.obj;
            callback27.onDeviceChanged(device27, false);
          }
        }
        break;

      case 28:
        final VeldaLinManager2 manager28 = (VeldaLinManager2) target;
        final Message msg28 = (Message) args2;

        WirelessListener callback28 = manager28.projectionInterface;
        if (callback28 == null) {
          Log.e(VeldaLinManager2.TAG, "HandleScanFinish: callback is null.");
        } else {
          // onConnecting is called only while ready is false.
          if (!manager28.ready) {
            callback28.onConnecting();
          }
        }
        break;

      // This branch handles type 29, but also any type the switch does not list, because the
      // constructor accepts any int. Such a handler casts its arguments to
      // VeldaLinManager2 and Message and calls onClose.
      default:
        final VeldaLinManager2 manager29 = (VeldaLinManager2) target;
        final Message msg29 = (Message) args2;

        // Unlike types 23, 25 and 28, onClose is called whatever the ready flag holds.
        WirelessListener callback29 = manager29.projectionInterface;
        if (callback29 == null) {
          Log.e(VeldaLinManager2.TAG, "HandleDisconnectSuccess: callback is null.");
        } else {
          callback29.onClose();
        }
        break;
    }
  }
}
