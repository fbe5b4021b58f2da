/*
 * Reacts to a dialog being dismissed by acting on the stored target according to kind: 0 clears
 * the secure flag on a PIN code input screen, 1 finishes a Bluetooth dialog screen, and any other
 * value clears the secure flag on a phone PIN input view.
 */
package handoff.pin;

import android.content.DialogInterface;
import android.util.Log;

import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;
import com.huawei.pcassistant.adapter.sinkadapter.ui.BluetoothDialogActivity;

import handoff6.PhonePinInputView;


public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final Object target;

    /**
     * Chooses the branch in onDismiss and implies the type target must have; it is fixed once the
     * listener is built.
     */
    public final int kind;

    public DialogDismissListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                Log.e("Handoff-PinCodeInputActivity",
                    "mActivityContentDialog dismiss");
                PinCodeInputActivity pinActivity = // NOSONAR
                    PinCodeInputActivity.class.cast(target);
                pinActivity.clearSecureFlag();
                break;
            case 1:
                BluetoothDialogActivity
                    .class.cast(target).finish();
                break;
            default:
                Log.e("Handoff-PhonePinInputView",
                    "mActivityContentDialog dismiss");
                PhonePinInputView
                    .class.cast(target).clearSecureFlag();
                break;
        }
    }

}
