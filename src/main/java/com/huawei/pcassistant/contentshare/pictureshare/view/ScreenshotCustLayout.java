/*
 * Frame layout that cancels its content when the screen turns off, the orientation flips or the
 * locale changes, by sending a back key code to the listener given to setOnKeyListener. On attach
 * it records the landscape state and the locale as a baseline and builds a hardware layer. On each
 * configuration change it first has the ReceiveFileView behind the registered listener refresh its
 * configuration, layout params and preview, and only then compares the new values against that
 * baseline.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view;

import app.handoff2.TextHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Locale;
import java.util.Objects;

public class ScreenshotCustLayout extends FrameLayout {
    private static final String TAG = "Handoff-ScreenshotCustLayout";

    public boolean landscape = false;

    public Locale locale;

    public View.OnKeyListener keyListener = null;

    /**
     * OnConfigurationChanged interface
     */
    public interface ConfigChangedListener {

    }

    public ConfigChangedListener configChangedListener;

    public ScreenshotCustLayout(Context context) {
        super(context);
    }

    public ScreenshotCustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenshotCustLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Orientation is read from the resources of the object returned by
        // ReceiveFileView.getInstance, not from this view's own context. For example, a device
        // attached in portrait stores false, and a later rotation to landscape then meets the
        // second clause in onConfigurationChanged.
        landscape = ReceiveFileView.getInstance(getContext()).mResources.getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        locale = getContext().getResources().getConfiguration().locale;

        try {
            // Builds the hardware layer right away. Either of the two exceptions is logged and
            // swallowed, so attaching still completes.
            buildLayer();
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG, "buildLayer happend exception!!");
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            Log.e(TAG, "buildLayer happend exception!!");
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SinkLogHelper.appendAndLogInfo(TextHelper.startBuilder(" onConfigurationChanged:"), newConfig.orientation,
            TAG);

        if (null != configChangedListener) {
            // Only a ConfigListenerAdapter may be registered, because the listener is cast to
            // reach its ReceiveFileView.
            ReceiveFileView receiveFileView = ((ConfigListenerAdapter) configChangedListener).receiveFileView;
            receiveFileView.mConfiguration.updateFrom(receiveFileView.mContext.getResources().getConfiguration());
            receiveFileView.updateLayoutParams();
            receiveFileView.setupPreview();
        }

        // Locales are compared by value, so an equal Locale instance does not count as a change.
        if ((landscape && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
            || (!landscape && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || !Objects.equals(locale, newConfig.locale)) {
            // cancel when rotate
            if (keyListener != null) {
                // The KeyEvent argument is null, so the listener must act on the key code alone.
                keyListener.onKey(this, KeyEvent.KEYCODE_BACK, null);
            }
            // Only the locale baseline is replaced here; landscape keeps the value set on attach.
            locale = newConfig.locale;
        }
    }

    @Override
    public final void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        TextHelper.logInfoStringInt("onScreenStateChanged :screenState :", screenState, TAG);
        // Only the off state cancels; turning the screen on does nothing.
        if (screenState == View.SCREEN_STATE_OFF) {
            // cancel when screen turn off
            if (keyListener != null) {
                keyListener.onKey(this, KeyEvent.KEYCODE_BACK, null);
            }
        }
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // The listener is stored in keyListener so that the rotation, locale and screen-off paths
        // reach the same listener that the view dispatches keys to.
        keyListener = l;
        super.setOnKeyListener(l);
    }

    public void setiConfigChanged(ConfigChangedListener configChangedListener) {
        this.configChangedListener = configChangedListener;
    }
}
