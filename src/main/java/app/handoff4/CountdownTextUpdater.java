/*
 * A Runnable that writes the countdown label for remainingSeconds into the activity's text view. A
 * value of 0 leaves the text unchanged. It calls setText on a view, so it must run on the main
 * thread.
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
        // intValue keeps only the low 32 bits. For example, 10 selects the plural for 10, which is
        // then upper-cased and formatted with 10.
        int text = Long.valueOf(remainingSeconds).intValue();
        String quantityString = owner.activity.mActivity.getResources().getQuantityString(R
                .plurals.pc_cancel_text, text, new Object[] {Integer.valueOf(text)});
        String text2 = String.format(Locale.ENGLISH, quantityString.toString().toUpperCase(Locale.ROOT), new Object[] {Integer.valueOf(text)});
        owner.activity.mTextView.setText(text2);
    }

    public CountdownTextUpdater(ActivityCallback paramActivityCallback, long paramLong)
    {
        owner = paramActivityCallback;
        remainingSeconds = paramLong;
    }
}
