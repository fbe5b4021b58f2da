/*
 * A LinearLayout with public slots for a layout, a button, a text view, an enabled flag and a
 * handler; the constructors only pass through to LinearLayout, so none of these are set here.
 */
package com.huawei.pcassistant.adapter.connectnotify.showview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionView extends LinearLayout {
    public LinearLayout layout;
    public Button button;
    public TextView textView;
    public boolean enabled = false;

    public Handler handler;

    public PermissionView(Context context) {
        this(context, null);
    }

    public PermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
