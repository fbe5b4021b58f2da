/*
 * Dialog key listener that forwards a released back key to the connect-notify state machine as
 * message 11.
 */
package handoff.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import util.LogUtils;

import app.handoff.connect.ConnectNotifyStateMachine;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Key code 4 is back and action 1 is key-up; every other key event also returns true, so
        // the dialog never handles keys itself.
        if (keyCode != 4 || event.getAction() != 1) {
            return true;
        }
        LogUtils.logInfo("handoff-OnehopAlertDialog", "user press back as touch left button");
        ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(11);
        return true;
    }
}
