package capsule;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pressed look for the source/sink rows of the phone-pad control panel: dimmed while touched.
 * It never consumes the event, so the row's click listener still runs.
 */
public final class PhonePadTouchListener implements View.OnTouchListener {
    public static final PhonePadTouchListener INSTANCE = new PhonePadTouchListener();

    private static final float PRESSED_ALPHA = 0.6f;

    private PhonePadTouchListener() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1.0f);
                break;
            default:
                break;
        }
        return false;
    }
}
