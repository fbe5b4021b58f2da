/*
 * Dialog button listener for BluetoothDialogActivity, with mode selecting the action. Mode 0
 * dismisses the dialog, asks the assistant service to open Bluetooth and closes the activity. Any
 * other mode only dismisses the dialog and closes the activity. The button index passed to onClick
 * is ignored.
 */
package handoff.bluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.huawei.pcassistant.adapter.sinkadapter.ui.BluetoothDialogActivity;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import java.util.Objects;

public final class BluetoothDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 selects the open-Bluetooth path, and every other value takes the dismiss-only path.
     */
    public final int mode;
    public final BluetoothDialogActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                BluetoothDialogActivity bluetoothDialogActivity = this.activity;
                int index = BluetoothDialogActivity.DEFAULT_INDEX;
                Objects.requireNonNull(bluetoothDialogActivity);
                dialogInterface.dismiss();
                // The intent is built and sent before finish(), while the activity is still a
                // valid Context for starting the service.
                Intent intent = new Intent(bluetoothDialogActivity, OnehopAssistantService.class);
                intent.setAction("com.huawei.onehopassistantsdk.ACTION_OPEN_BLUETOOTH");
                bluetoothDialogActivity.startService(intent);
                bluetoothDialogActivity.finish();
                return;
            default:
                Activity activity = this.activity;
                int defaultIndex = BluetoothDialogActivity.DEFAULT_INDEX;
                // This path starts no service, so leaving the dialog through it never triggers the
                // Bluetooth action.
                Objects.requireNonNull(activity);
                dialogInterface.dismiss();
                activity.finish();
        }
    }

    public BluetoothDialogClickListener(BluetoothDialogActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
