// Stand-in for the vendor framework class com.huawei.android.widget.ToastEx (not available off the phone): a toast's window parameters, from the platform's hidden Toast call.
package com.huawei.android.widget;

import android.view.WindowManager;
import android.widget.Toast;

public class ToastEx {
    public static WindowManager.LayoutParams getWindowParams(Toast toast) {
        return toast == null ? null : toast.getWindowParams();
    }
}
