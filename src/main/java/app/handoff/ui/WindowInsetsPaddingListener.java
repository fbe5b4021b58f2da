/*
 * Keeps a view's horizontal padding clear of the display side region, reapplied whenever window
 * insets are dispatched to it. The constructor snapshots the view's original padding. Each
 * onApplyWindowInsets call rebuilds padding from that snapshot plus the side region's left safe
 * inset, and uses getDisplayRotation to tell landscape from portrait.
 */
package app.handoff.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.handoff2.TextHelper;

import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.DisplaySideRegionEx;
import com.huawei.android.view.WindowManagerEx;


/**
 * Update view padding according to the side region and device rotation.
 */
public final class WindowInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * The original padding is captured once, so repeated inset callbacks add the side width to the
     * same base instead of accumulating it.
     */
    public Context context;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public View view;

    public WindowInsetsPaddingListener(Context context, View view) {
        this.context = context;
        this.view = view;
        paddingLeft = view.getPaddingLeft();
        paddingTop = view.getPaddingTop();
        paddingRight = view.getPaddingRight();
        paddingBottom = view.getPaddingBottom();
    }

    /**
     * Falls back to ROTATION_0 when the context is null or the window service is not a
     * WindowManager.
     */
    public static int getDisplayRotation(Context context) {
        if (context == null) {
            return Surface.ROTATION_0;
        }
        int displayRotation = Surface.ROTATION_0;
        Object manager = context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager windowManager = null;
        if (manager instanceof WindowManager) {
            windowManager = (WindowManager) manager;
        } else {
            Log.e("handoff - CustomOnApplyWindowInsetsListener", "systemService is not instance of WindowManager");
        }
        if (windowManager != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            displayRotation = defaultDisplay.getRotation();
        }

        return displayRotation;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        try {
            DisplaySideRegionEx sideRegion = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
            Rect sideRegionRect = null;
            int rotation = Surface.ROTATION_0;
            int sideRegionWidth = 0;
            // With no side region the width stays 0, so the padding equals the originals.
            if (sideRegion == null) {
                Log.e("handoff - CustomOnApplyWindowInsetsListener", "sideRegion is null !");
            } else {
                sideRegionRect = sideRegion.getSafeInsets();
                // Only the left safe inset is read, and that one width pads both edges.
                sideRegionWidth = sideRegionRect.left;
            }
            rotation = getDisplayRotation(context);
            // In landscape the original padding is restored. In portrait, original padding 16 with
            // a side width of 40 becomes 56 on the left and right. Padding goes to the view given
            // to the constructor, not to the view argument.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                this.view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {
                this.view.setPadding(paddingLeft + sideRegionWidth,
                    paddingTop,
                    paddingRight + sideRegionWidth,
                    paddingBottom);
            }
        } catch (NoSuchMethodError e) {
            // A NoSuchMethodError or NoExtAPIException from the extension calls is logged, and the
            // padding stays as it was.
            String message = TextHelper.startBuilder("NoSuchMethodError e:").append(e.getMessage()).toString();
            Log.e("handoff - CustomOnApplyWindowInsetsListener", message);
        } catch (NoExtAPIException e) {
            String message = TextHelper.startBuilder("NoExtAPIException e:").append(e.getMessage()).toString();
            Log.e("handoff - CustomOnApplyWindowInsetsListener", message);
        }
        // The insets are returned unchanged, so they are not consumed here.
        return insets;
    }
}
