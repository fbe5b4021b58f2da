/*
 * Writes the remaining seconds as upper-cased countdown text into the dialog's text view; a zero
 * count leaves the text as it is.
 */
package app.handoff4;

import com.huawei.pcassistant.R;

import java.util.Locale;

public final class CountdownTextUpdater implements Runnable
{
    public final ActivityCallback owner;
    public final long remainingSeconds;

    @Override
    public final void run()
    {
        if (remainingSeconds == 0L) {
            return;
        }
        // intValue keeps the low 32 bits; for 15 the label is the plural for 15 filled with 15.
        int seconds = Long.valueOf(remainingSeconds).intValue();
        String quantityString = owner.activity.mActivity.getResources().getQuantityString(R
                .plurals.pc_cancel_text, seconds, new Object[] {Integer.valueOf(seconds)});
        String text = String.format(Locale.ENGLISH, quantityString.toString().toUpperCase(Locale.ROOT), new Object[] {Integer.valueOf(seconds)});
        owner.activity.mTextView.setText(text);
    }

    public CountdownTextUpdater(ActivityCallback owner, long remainingSeconds)
    {
        this.owner = owner;
        this.remainingSeconds = remainingSeconds;
    }
}
