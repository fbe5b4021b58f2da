package handoff;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.continuity.ui.OneHopConnectActivity;

import app.onehop2.ContinuityManager;
import util.LogUtils;

import java.util.function.Consumer;

/**
 * Buttons of the continuity dialogs in OneHopConnectActivity, picked by code: 1 accepts the
 * continuity (turning Bluetooth on when it is off), 2 declines it and drops the continuity
 * business, 0 only closes. Every code closes the dialog and finishes the activity.
 */
public final class ContinuityClickListener implements Consumer<AlertDialog> {
    private static final String TAG = "ConnectActivity";

    public final OneHopConnectActivity activity;

    public final int code;

    public ContinuityClickListener(OneHopConnectActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void accept(AlertDialog dialog) {
        switch (code) {
            case 1:
                LogUtils.logInfo(TAG, "continuity confirmed");
                BluetoothAdapter adapter = activity.bluetoothAdapter;
                if (adapter != null && !activity.checkBluetoothStatus()) {
                    adapter.enable();
                }
                break;
            case 2:
                LogUtils.logInfo(TAG, "continuity canceled");
                ContinuityManager.getInstance().setBusinessType(BusinessType.DEFAULT.getType());
                break;
            default:
                break;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        activity.finish();
    }
}
