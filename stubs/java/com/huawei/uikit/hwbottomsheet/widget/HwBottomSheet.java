// Stand-in for the vendor UI kit's HwBottomSheet (vendor AAR, not available here): a FrameLayout that keeps its sheet state and tells its slide listeners of each change.
package com.huawei.uikit.hwbottomsheet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HwBottomSheet extends FrameLayout {
    public enum SheetState {
        EXPANDED,
        COLLAPSED
    }

    public interface SheetSlideListener {
        void onSheetStateChanged(View bottomSheet, SheetState oldState, SheetState newState);

        void onSheetSlide(View bottomSheet, float slideOffset);
    }

    private final List<SheetSlideListener> mListeners = new ArrayList<>();
    private SheetState mState = SheetState.COLLAPSED;

    public HwBottomSheet(Context context) {
        super(context);
    }

    public HwBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addSheetSlideListener(SheetSlideListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Moves the sheet to state at once; listeners hear the slide and the change when it differs. */
    public void setSheetState(SheetState state) {
        if (state == null || state == mState) {
            return;
        }
        SheetState old = mState;
        mState = state;
        float offset = state == SheetState.EXPANDED ? 1f : 0f;
        for (SheetSlideListener listener : new ArrayList<>(mListeners)) {
            listener.onSheetSlide(this, offset);
            listener.onSheetStateChanged(this, old, state);
        }
    }

    public SheetState getSheetState() {
        return mState;
    }
}
