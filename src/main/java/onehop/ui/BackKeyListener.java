/*
 * Treats the back key as a press of the dialog's left button: when the key is released, empty
 * message 11 is sent to the handler of the phone connection state machine.
 */
package onehop.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.handoff5.PhoneConnStateMachine;
import util.LogUtils;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 4: KEYCODE_BACK, 1: ACTION_UP
        if ((keyCode == 4) && (event.getAction() == 1)) {
            LogUtils.logInfo("handoff-ConnectAlertDialog-phone", "user press back as touch left button");
            PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(11);
        }
        // Returning false leaves the event unconsumed, so the dialog still runs its own back-key
        // handling.
        return false;
    }
}
