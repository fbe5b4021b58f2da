package com.huawei.pcassistant.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link inside dialog text: a tap goes to the given listener. The text keeps the colour set by a
 * separate ForegroundColorSpan and is not underlined.
 */
public class LinkSpan extends ClickableSpan {
    private final Context context;

    private final View.OnClickListener listener;

    public LinkSpan(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
