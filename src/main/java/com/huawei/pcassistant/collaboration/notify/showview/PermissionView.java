/*
 * A LinearLayout whose container child is added at most once: attachContainer calls addView only
 * while attached is false and then sets it. ConnectAlertDialog calls it to restore a visible
 * permission panel after rebuilding.
 */
package com.huawei.pcassistant.collaboration.notify.showview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionView extends LinearLayout {
    public LinearLayout container;

    public boolean attached = false;

    public TextView titleView;

    public Handler handler;

    public PermissionView(Context context) {
        this(context,null);
    }

    public PermissionView(Context context, AttributeSet set) {
        super(context,set);
    }

    public final void attachContainer(){
        if(!attached){
            addView(container);
            attached= true;
        }
    }
}
