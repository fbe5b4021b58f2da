// Stand-in for the vendor UI kit's HwLinearLayoutManagerEx (vendor AAR, not available here): the linear layout manager with its reference-item listener type.
package com.huawei.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public class HwLinearLayoutManagerEx extends LinearLayoutManager {
    public interface OnReferenceItemListener {
        boolean isNeedRefreshReferenceLayout(View view);
    }

    public HwLinearLayoutManagerEx(Context context) {
        super(context);
    }
}
