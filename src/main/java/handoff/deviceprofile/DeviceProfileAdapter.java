/*
 * Wraps a device-profile client for the handoff service. It checks whether the profile package is
 * installed, connects the `ClientAgent` on its own handler thread, queries devices by service and
 * type, and maps short device-type codes to bound-source names. `connect` stores the callback,
 * posts message 1 to connect at once and message 2 to fire ten seconds later. Message 2 reports
 * `onConnect` and disconnects the agent. When the profile package is absent, `connect` reports
 * `onConnect` immediately and `getDevices` returns an empty list.
 */
package handoff.deviceprofile;


import app.handoff2.TextHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.subscription.deviceinfo.DeviceSubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.connection.ConnectionListener;

import util.LogUtils;

import async.ClientAgent;

import app.crash.CrashHandler;

public final class DeviceProfileAdapter {
   /**
    * Read by both handler messages; stays at its previous value when `connect` takes the
    * package-missing path.
    */
   public ConnectionListener connectCallback;
   public DeviceProfileHandler handler = null;
   public Context context;
   public ClientAgent clientAgent;

   /**
    * The handler runs on a dedicated `DeviceProfileAdapter` thread, so agent connect and
    * disconnect calls run in posting order off the caller's thread.
    */
   public DeviceProfileAdapter(Context context) {
      LogUtils.logInfo("Handoff-Garnetor-DeviceProfileAdapter", "init...");
      this.context = context;
      this.clientAgent = new ClientAgent(context);
      HandlerThread thread = new HandlerThread("DeviceProfileAdapter");
      thread.start();
      thread.setUncaughtExceptionHandler(CrashHandler.deviceProfileHandler);
      this.handler = new DeviceProfileAdapter.DeviceProfileHandler(thread.getLooper());
   }

   /**
    * Maps the three known codes to names, for example "00E" to the phone business source. Null or
    * any other code yields an empty string.
    */
   public static String toBoundSourceType(String deviceType) {
      if (deviceType == null) {
         Log.w("Handoff-Garnetor-DeviceProfileAdapter", "deviceType is null");
         return "";
      } else {
         switch(deviceType) {
         case "00C":
            return "DP_BOUND_SRC_ONEHOP_PC_BUSINESS";
         case "00E":
            return "DP_BOUND_SRC_ONEHOP_PHONE_BUSINESS";
         case "011":
            return "DP_BOUND_SRC_ONEHOP_PAD_BUSINESS";
         default:
            return "";
         }
      }
   }

   /**
    * `getApplicationInfo` throws `NameNotFoundException` for an absent package, which leaves
    * `installed` false.
    */
   public static boolean isProfilePackageInstalled(Context context) {
      if (context == null) {
         Log.e("Handoff-Garnetor-DeviceProfileAdapter", "context is null");
         return false;
      } else {
         boolean installed = false;
         try {
            if (context.getPackageManager().getApplicationInfo("com.huawei.profile", 0) != null) {
               installed = true;
            }
         } catch (PackageManager.NameNotFoundException e) {
            Log.e("Handoff-Garnetor-DeviceProfileAdapter", "NameNotFoundException.");
         }

         SinkLogHelper.logStringAndFlag("profile package isExist:", installed, "Handoff-Garnetor-DeviceProfileAdapter");
         return installed;
      }
   }

   public final void connect(ConnectionListener callback) {
      LogUtils.logInfo("Handoff-Garnetor-DeviceProfileAdapter", "connect...");
      // Without the profile package the callback is told onConnect at once and is not stored.
      if (!isProfilePackageInstalled(this.context)) {
         Log.w("Handoff-Garnetor-DeviceProfileAdapter", "device profile package is not exist");
         if (callback != null) {
            callback.onConnect();
         }

      } else {
         this.connectCallback = callback;
         if (this.handler != null) {
            // Message 2 fires after 10 s in case the connection does not complete.
            this.handler.sendEmptyMessageDelayed(2, 10000L);
            // Message 1 is queued with no delay, so the agent connect runs before the 10 s message
            // 2.
            this.handler.obtainMessage(1).sendToTarget();
         }

      }
   }

   /**
    * `bundleName` becomes the single element of the type list given to `queryDevices`. A null
    * `clientAgent` leaves the empty initial list as the result.
    */
   public final List<DeviceProfile> getDevices(String serviceName, String bundleName) {
      if (!isProfilePackageInstalled(this.context)) {
         Log.e("Handoff-Garnetor-DeviceProfileAdapter", "device profile package is not exist");
         return Collections.emptyList();
      } else {
         ArrayList<String> deviceType = new ArrayList<>(8);
         deviceType.add(bundleName);
         List<DeviceProfile> rst = new ArrayList<>(8);
         if (this.clientAgent != null) {
            rst = this.clientAgent.queryDevices(serviceName, deviceType);
         } else {
            Log.e("Handoff-Garnetor-DeviceProfileAdapter", "getDevicesList clientAgent is null");
         }

         LogUtils.logInfo("Handoff-Garnetor-DeviceProfileAdapter", TextHelper.startBuilder("getDevicesList size:").append(rst.size()).toString());
         return rst;
      }
   }

   /**
    * Unlike `getDevices`, this makes no package-installed check. The info is added to the
    * builder's list before its name is set, and the result comes from `info.i.a()`.
    */
   public final List<SubscribeInfo> getSubscriptions(String subscribeName) {
      SubscribeInfo.b_2 builder = new SubscribeInfo.b_2();
      SubscribeInfo info = new DeviceSubscribeInfo(builder);
      builder.a.add(info);
      info.a = subscribeName;
      return info.i.a();
   }

   public final class DeviceProfileHandler extends Handler {
      public DeviceProfileHandler(Looper looper) {
         super(looper);
      }

      @Override
      public final void handleMessage(Message msg) {
         TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg.what:"), msg.what, "Handoff-Garnetor-DeviceProfileAdapter");
         switch(msg.what) {
         case 1:
            // Passes the stored callback to the agent, which may call it when the connection
            // completes.
            if (DeviceProfileAdapter.this.clientAgent != null) {
               DeviceProfileAdapter.this.clientAgent.connect(DeviceProfileAdapter.this.connectCallback);
            } else {
               android.util.Log.e("Handoff-Garnetor-DeviceProfileAdapter", "mClientAgent is null");
            }
            break;
         // This class never removes message 2, so on the installed path it runs ten seconds after
         // every `connect`, calling `onConnect` and then disconnecting the agent.
         case 2:
            if (DeviceProfileAdapter.this.connectCallback != null) {
               DeviceProfileAdapter.this.connectCallback.onConnect();
            }

            if (DeviceProfileAdapter.this.clientAgent != null) {
               DeviceProfileAdapter.this.clientAgent.disconnect();
            }
            break;
         default:
            StringBuilder append = TextHelper.startBuilder("unknow message : ");
            append.append(msg.what);
            android.util.Log.e("Handoff-Garnetor-DeviceProfileAdapter", append.toString());
         }

      }
   }
}
