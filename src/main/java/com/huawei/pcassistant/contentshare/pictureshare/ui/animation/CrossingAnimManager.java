/*
 * Coordinates one inhale animation run at a time. startAnim stores the screenshot and launches
 * InhaleAnimActivity. The activity's onCreate then marks the run as running and takes the
 * screenshot under this object's lock. finishAnim clears the screenshot, the flag and the
 * listener, and the activity calls it from onDestroy or when it cannot draw.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileTransport;
import app.handoff6.OneHopNfcShareManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import util.LogUtils;

/**
 * A singleton that manages "inhale" animation.
 */
public final class CrossingAnimManager {
    public interface CrossingAnimListener {
    }

    public static CrossingAnimManager instance;
    public CrossingAnimListener listener;
    public Bitmap screenshot;
    /**
     * Set true only by InhaleAnimActivity.onCreate and set false by finishAnim; startAnim only
     * reads it.
     */
    public boolean running = false;

    /**
     * Creates the shared instance on first use; the class-level lock keeps two threads from each
     * creating one.
     */
    public static synchronized CrossingAnimManager getInstance() {
        if (instance == null) {
            instance = new CrossingAnimManager();
        }
        return instance;
    }

    public final void finishAnim() {
        synchronized (this) {
            // With no run marked, the call returns at once and leaves the screenshot and listener
            // as they are.
            if (!running) {
                Log.w("anim-CrossingAnim", "onAnimFinish :  isRunning is false");
                return;
            }
            // This condition only decides whether to log; the reset below runs whenever running
            // was true.
            if (listener != null && (!HandoffFileTransport.getInstance().hasPendingRequests()
                    || !FileTransportManager.getInstance().hasPendingRequest()
                    || !OneHopNfcShareManager.sWaitingWifiP2p)) {
                LogUtils.logInfo("anim-InhaleAnimActivity", "animFinish !!");
            }
            screenshot = null;
            running = false;
            synchronized (this) {
                listener = null;
            }
        }
    }

    /**
     * Starts an crossing animation.
     */
    public final synchronized void startAnim(final Context context, final Bitmap screenshot) {
        if (running) {
            Log.w("anim-CrossingAnim", "isRunning is true");
            return;
        }
        // The reference is held until the activity's onCreate picks it up under the same lock.
        this.screenshot = screenshot;
        Intent intent = new Intent();
        intent.setClass(context, InhaleAnimActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity; if the start
        // fails, only an error is logged and running stays false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("anim-CrossingAnim", "startActivity exception");
        }
    }

    /**
     * Checks if we are running crossing animation now.
     */
    public final synchronized boolean isRunning() {
        return running;
    }
}
