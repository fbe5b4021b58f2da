/*
 * Text view that shows elapsed recording time as minutes and seconds, ignoring blank strings.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view.timetextview;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimerTextView extends TextView {
    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void setRecorderText(String text) {
        // Null or empty text is dropped, and the previous text stays on screen.
        if (text == null || "".equals(text)) {
            return;
        }

        setText(text);
    }

    public void resetTime() {
        setRecorderText(DateUtils.formatElapsedTime(0L));
        setVisibility(VISIBLE);
    }

    public void setRecorderTime(long nominalScale) {
        // The input is divided by one million and floored to whole seconds; for example,
        // 65,000,000 becomes 65 and shows as 01:05.
        setRecorderText(DateUtils.formatElapsedTime(((int) Math.floor(nominalScale / 1.0E6F))));
    }
}
