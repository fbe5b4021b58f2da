/*
 * Handles the confirm and cancel buttons of the PIN input screen; the action given at construction
 * picks which, 0 confirming and any other value cancelling. Cancel, and a confirm while a PIN
 * layout exists, pass the outcome to the handler of NearByFindPinConnManager's singleton and then
 * hide the input.
 */
package handoff6;

import android.os.Handler;
import android.view.View;

import handoff.connect.NearByFindPinConnManager;

import java.util.Objects;

import util.LogUtils;

public final class PinInputClickListener implements View.OnClickListener {
    public final int action;
    public final PhonePinInputView pinInputView;

    public PinInputClickListener(PhonePinInputView pinInputView, int action) {
        this.action = action;
        this.pinInputView = pinInputView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                PhonePinInputView inputView = this.pinInputView;
                Objects.requireNonNull(inputView);
                LogUtils.logInfo("Handoff-PhonePinInputView", "pin input finish, click ok");
                // The button is disabled and dimmed before the code is read, so a further tap
                // cannot submit again. Message 0 carries the code as its obj and is skipped when
                // the handler is null.
                inputView.clickButton.setEnabled(false);
                inputView.clickButton.setAlpha(inputView.dimAlpha);
                if (inputView.pinCodeLayout != null) {
                    String authCode = inputView.pinCodeLayout.getAuthCode();
                    Handler handler = NearByFindPinConnManager.SingletonHolder.INSTANCE.handler;
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(0, authCode));
                    }
                    inputView.hideInput();
                    return;
                }
                return;
            }
            case 1:
            default: {
                PhonePinInputView inputView = this.pinInputView;
                Objects.requireNonNull(inputView);
                LogUtils.logInfo("Handoff-PhonePinInputView", "cancel pin input");
                // Cancel sends empty message 1 without passing any code.
                NearByFindPinConnManager.SingletonHolder.INSTANCE.handler.sendEmptyMessage(1);
                inputView.hideInput();
                return;
            }
        }
    }
}
