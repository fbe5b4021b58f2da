package app.remotemanager;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.contentshare.intelligentlife.WifiOpenCallback;

import app.fennetra.FenneTraCallback;
import app.handoff15.DialogUtils;
import util.HandoffRadioUtil;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the remote PC commands of the FenneTra client on the connected PC and sends it the
 * PC's states as "updateStates" JSON through its callback.
 */
public final class FenneTraManager {
    private static final String TAG = "FenneTraManager";

    public static volatile FenneTraManager instance;

    /**
     * The client's callback, set when it registers; nothing is sent while it is null.
     */
    public FenneTraCallback callback;

    public int version;

    public boolean multiScreenSwitch;

    public static FenneTraManager getInstance() {
        if (instance == null) {
            synchronized (FenneTraManager.class) {
                if (instance == null) {
                    instance = new FenneTraManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the connected state with the multi-screen switch state: 2 when on, 0 when off.
     */
    public final void sendConnectState(int switchState) {
        multiScreenSwitch = switchState == 2;
        if (callback == null) {
            Log.e(TAG, "iFenneTraCallback is null");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("function", "updateStates");
            json.put("stateConnect", 2);
            json.put("stateMultipleScreenSwitch", switchState);
            json.put("version", version);
            LogUtils.checkModuleLoggable(TAG);
            callback.sendResult(json.toString());
        } catch (JSONException | RemoteException e) {
            Log.e(TAG, "JSONException | RemoteException error");
        }
    }

    /**
     * Asks the PC for a file of the given type (6 a screenshot, 7 a file). Without Wi-Fi the
     * open-Wi-Fi dialog is shown first and the request follows once Wi-Fi is on.
     */
    public final void sendAction(int fileType, Context context) {
        LogUtils.logInfo(TAG, "sendAction fileType : " + fileType);
        if (HandoffRadioUtil.isWifiEnabled(context)) {
            PcDeviceManager.getInstance().postMessage(fileType);
        } else {
            DialogUtils.callback = new WifiOpenCallback(fileType);
            DialogUtils.getInstance().startDialog(context, "showOpenWifiDialog");
        }
    }

    /**
     * Switches multi-screen with the PC off when it is on, on otherwise.
     */
    public final void startMultipleScreen(Context context) {
        LogUtils.logInfo(TAG, "startMultipleScreen on : " + multiScreenSwitch);
        if (multiScreenSwitch) {
            PcDeviceManager.getInstance().stopHwMultiScreen();
        } else {
            PcDeviceManager.getInstance().startHwMultiScreen();
        }
    }
}
