/*
 * Watches a content setting through ContentObserver and, on each change, flips the video recording
 * screen between sensor-driven and fixed portrait orientation. Changes arrive on the Handler given
 * to the constructor, which also keeps the context's ContentResolver.
 */
package app.handoff15;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

public final class ScreenRotationObserver extends ContentObserver {
    public RotationCallback mCallback;
    public boolean mIsObserving = false;
    public ContentResolver mContentResolver;

    /**
     * Empty marker; onChange casts the callback to RecordVideoActivity.RotationListener, so any
     * other implementation set as mCallback would throw ClassCastException.
     */
    public interface RotationCallback {
    }

    public ScreenRotationObserver(Handler handler, Context context) {
        super(handler);
        if (context == null) {
            Log.e("Handoff-ScreenRotationObserver", "mContext is null !");
        } else {
            this.mContentResolver = context.getContentResolver();
        }
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // With no callback set, a change is ignored.
        if (this.mCallback != null) {
            // toggle between sensor-driven and fixed portrait orientation
            RecordVideoActivity.RotationListener listener = (RecordVideoActivity.RotationListener) this.mCallback;
            // A value of 0 becomes 1 with sensor orientation; any other value, such as 2, becomes
            // 0 with portrait, so each change toggles.
            if (listener.activity.rotationSetting == 0) {
                listener.activity.rotationSetting = 1;
                listener.activity.setRequestedOrientation(-1);
                return;
            }
            listener.activity.rotationSetting = 0;
            listener.activity.setRequestedOrientation(1);
        }
    }
}
