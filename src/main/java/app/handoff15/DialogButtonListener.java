/*
 * View click handler that hands the AlertDialog captured at construction to a Consumer. Both
 * switch branches make the same call, so mType 0 and every other value behave alike.
 */
package app.handoff15;

import android.app.AlertDialog;
import android.view.View;

import java.util.function.Consumer;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mType;
    public final Consumer mConsumer;
    public final AlertDialog mDialog;

    @Override
    public final void onClick(View view) {
        switch(mType) {
            case 0:
                mConsumer.accept(mDialog);
                return;
            default:
                mConsumer.accept(mDialog);
                return;
        }
    }

    /**
     * The consumer and dialog are stored as given, and a null consumer only fails when the button
     * is clicked.
     */
    public DialogButtonListener(Consumer consumer, AlertDialog alertDialog, int number) {
        mType = number;
        mConsumer = consumer;
        mDialog = alertDialog;
    }
}
