/*
 * Dynamic-proxy handler that turns reflective callbacks into either a state-machine message or
 * radar reports, chosen by the type given at construction. A nonzero type treats the target as a
 * GcConnectingState and forwards a CONNECTED NetworkInfo as message 13 to its state machine. Type
 * 0 treats the target as a connection callback: it validates onConnectionNotify arguments, filters
 * by the expected remote address and records the outcome in the radar table of the callback's
 * outer connector. Every path returns null.
 */
package handoff10;

import android.bluetooth.BluetoothDevice;
import android.net.NetworkInfo;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;
import com.huawei.pcassistant.common.util.radar.ChType;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Objects;

public final class ProxyHandler implements InvocationHandler {
    public final int type;
    public final Object target;

    public ProxyHandler(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Any nonzero type takes the network-info branch; only 0 reaches the connection-callback
        // branch.
        int i = this.type;
        if (i != 0) {
            String methodName = method.getName();
            int length = args == null ? 0 : args.length;
            // Calls with no arguments, or whose first argument is not a NetworkInfo, are ignored.
            if (length <= 0 || !(args[0] instanceof NetworkInfo)) {
                return null;
            }

            NetworkInfo networkInfo = (NetworkInfo) args[0];
            // Only the CONNECTED detailed state sends a message; every other state is dropped.
            if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                ((WifiP2pPhyStateMachine.GcConnectingState) this.target).stateMachine.sendMessage(13, 0, null);
            }
            return null;
        }

        // For type 0 the target must be a ConnectionStatusCallback; this cast runs before any
        // method name is checked.
        BluetoothNotifyEx.ConnectionStatusCallback callback = (BluetoothNotifyEx.ConnectionStatusCallback) this.target;

        LogUtils.logInfo("BluetoothStatusManager", TextHelper.startBuilder("buildBluetoothConnectionNotifyCallback IBluetoothConnectionCallback ")
                .append(method.getName()).append(":args is null:").append(args == null).toString());
        // Only onConnectionNotify with exactly argCount arguments is handled; the type checks
        // below then index args[0] through args[3].
        if ("onConnectionNotify".equals(method.getName()) && args != null && args.length == BluetoothNotifyEx.argCount.intValue()) {
            boolean isValid = args[0] instanceof BluetoothDevice
                    && (args[1] instanceof String)
                    && (args[2] instanceof Integer)
                    && (args[3] instanceof Integer);
            if (!isValid) {
                Log.e("BluetoothStatusManager", " onConnectionNotify params invalid");
                return null;
            }

            if (callback == null) {
                Log.e("BluetoothStatusManager", " onConnectionNotify callback is null");
                return null;
            }

            BluetoothDevice device = (BluetoothDevice) args[0];
            String deviceBrAddr = (String) args[1];
            int status = (Integer) args[2];
            int result = (Integer) args[3];
            // Narrowing to the connector's ConnectionCallback gives access to its outer state: log
            // tag, registration flag, remote address, radar id and retry offset.
            HandoffBtConnector.ConnectionCallback connectionCallback = (HandoffBtConnector.ConnectionCallback) callback;
            TextHelper.logDebugBuilderBoolean(TextHelper.buildFiveParts("onConnectionStatusChanged, ", status, ", result:", result, ", isStatusRegisterSuccess "), connectionCallback.outer.registered, connectionCallback.outer.logTag);
            if (device == null || connectionCallback.outer.remoteAddress == null) {
                Log.e(connectionCallback.outer.logTag, " device or deviceBrAddr is null");
                return null;
            }

            // Callbacks for any device other than the one this connector is connecting to are
            // ignored.
            if (!Objects.equals(device.getAddress(), connectionCallback.outer.remoteAddress)) {
                Log.e(connectionCallback.outer.logTag, TextHelper.startBuilder(" not the same device callback getAddress() ")
                        .append(CommUtils.maskBtAddress(device.getAddress())).append(", now device ")
                        .append(CommUtils.maskBtAddress(connectionCallback.outer.remoteAddress)).toString());
                return null;
            }

            RadarTableManager tableManager = RadarTableManager.InstanceHolder.INSTANCE;
            tableManager.setPeerBtMac(connectionCallback.outer.radarId, DataMaskUtil.maskMacAddress(connectionCallback.outer.remoteAddress));
            tableManager.setChType(connectionCallback.outer.radarId, ChType.BR);
            // The stage is status offset by 2, so status 0 records stage 2 and status 1 records
            // stage 3.
            tableManager.setBizStage(connectionCallback.outer.radarId, status + 2);
            // Results 0 and 81 are reported as success, and handling stops here.
            if (result == 0 || result == 81) {
                tableManager.reportEndStage(connectionCallback.outer.radarId, status + 2, 1);
                return null;
            }

            int errorCodeOffset = HwErrorCodeParseUtil.getErrorCodeOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT
                    .getSubSysId(), 21);
            // Example: result 5 gives abs(-1005) = 1005 plus the subsystem offset, and result -5
            // gives 995 plus the offset.
            tableManager.setErrorCode(connectionCallback.outer.radarId, Math.abs(-1000 - result) + errorCodeOffset);
            tableManager.reportEndStage(connectionCallback.outer.radarId, status + 2, 2);
            // 上报后从该表中移除错误码
            int radarId = connectionCallback.outer.radarId;
            // Both the key and a non-null value are checked before the table is dereferenced.
            if (tableManager.tables.containsKey(radarId) && tableManager.tables.get(radarId) != null) {
                tableManager.tables.get(radarId).fieldValues.remove("errorCode");
            }
            if (status == 0 && result == 81) {
                return null;
            }

            // The negated result is stored on the connector as its retry offset, so result 5 sets
            // -5.
            connectionCallback.outer.retryOffset = -result;
        }
        return null;
    }
}
