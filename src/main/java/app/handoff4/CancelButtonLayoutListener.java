/*
 * Adjusts the auth dialog's Cancel and Allow buttons once, just before they are first drawn, when
 * their text has been measured and laid out. It puts a countdown label on Cancel, gives both
 * buttons the smaller of their two text sizes and, if either still wraps, shows the large-font
 * button layout instead of the normal one.
 */
package app.handoff4;

import authview.PreDrawCallback;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.huawei.pcassistant.R;

import java.util.Locale;

public final class CancelButtonLayoutListener implements ViewTreeObserver.OnPreDrawListener
{
    public final DialogClickHandler viewHolder;
    public final PreDrawCallback listener;

    @Override
    public final boolean onPreDraw()
    {
        if (listener != null) {
            listener.setCancelButton(viewHolder.cancelButton);
        } else {
            viewHolder.cancelButton.setText(R.string.button_cancel);
        }
        // The plural for quantity 15 is looked up and filled with 15, upper-cased with
        // Locale.ROOT, then formatted again with 15; this text replaces the one set just above.
        String text = String.format(Locale.ENGLISH, viewHolder.context.getResources()
                        .getQuantityString(R.plurals.pc_cancel_text, 15, new Object[]{
                                Integer.valueOf(15)}).toString().toUpperCase(Locale.ROOT),
                new Object[]{
                        Integer.valueOf(15)});
        viewHolder.cancelButton.setText(text);
        if (viewHolder.cancelButton.getTextSize() != viewHolder.allowButton.getTextSize())
        {
            // getTextSize returns pixels and unit 0 is pixels, so sizes of 42 and 36 both become
            // 36.
            float minimumValue = Math.min(viewHolder.cancelButton.getTextSize(), viewHolder.allowButton.getTextSize());
            Log.i(DialogClickHandler.TAG, "Set mCancelButton text size to: " + minimumValue);
            viewHolder.cancelButton.setTextSize(0, minimumValue);
            viewHolder.allowButton.setTextSize(0, minimumValue);
        }
        // switch to the large font layout when the buttons wrap onto several lines
        if ((viewHolder.cancelButton.getLineCount() != 1) || (viewHolder.allowButton
                .getLineCount() != 1))
        {
            viewHolder.rootView.findViewById(R.id.large_font_button_layout)
                    .setVisibility(View.VISIBLE);
            viewHolder.rootView.findViewById(R.id.button_pc_layout)
                    .setVisibility(View.GONE);
            if (listener != null) {
                listener.setCancelButton(viewHolder.largeCancelButton);
            } else {
                viewHolder.largeCancelButton.setText(R.string.button_cancel);
            }
        }
        // Removing itself makes this run only once; returning true lets the current frame draw.
        viewHolder.cancelButton.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }

    public CancelButtonLayoutListener(DialogClickHandler dialogClickHandler, PreDrawCallback listener)
    {
        viewHolder = dialogClickHandler;
        this.listener = listener;
    }
}
