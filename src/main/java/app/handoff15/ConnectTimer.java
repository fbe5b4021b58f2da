/*
 * Holds the current countdown timer, which TimerStartTask replaces, and a handler that posts to
 * the main thread.
 */
package app.handoff15;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

public final class ConnectTimer {

    public interface TimerListener {
    }

    public CountDownTimer timer = null;
    public Handler handler = null;

    public ConnectTimer() {
        handler = new Handler(Looper.getMainLooper());
    }
}
