/*
 * Checks power and keyguard state, then ends the current drag in DragFileManager. While a transfer
 * is in progress it also sends a UTF-16 "cancel" payload on the channel.
 */
package dragdrop.transfer;

import android.app.KeyguardManager;
import android.os.PowerManager;

import app.handoff16.HandoffUtils;

import util.LogUtils;

import handshake.ColorUtils;

// 仅在亮屏且未锁屏时向 PC 发送取消
public final class ScreenOffCancelTask implements Runnable {
    @Override
    public final void run() {
        Thread.currentThread().setName("sendCancelToPC");
        LogUtils.logInfo(DragFileManager.TAG, "to sendCancelToPC");


        Object svc = DragFileManager.application.getSystemService("power");

        boolean isScreenOn;
        // A missing or unexpected power service counts as screen off, so the task then returns
        // without doing anything.
        if (svc instanceof PowerManager) {
            isScreenOn = ((PowerManager) svc).isInteractive();
        } else {
            isScreenOn = false;
        }

        Object ksvc = DragFileManager.application.getSystemService("keyguard");
        boolean isLocked;
        if (ksvc instanceof KeyguardManager) {
            isLocked = ((KeyguardManager) ksvc).isKeyguardLocked();
        } else {
            isLocked = false;
        }

        if (!isScreenOn || isLocked) {
            LogUtils.logInfo(DragFileManager.TAG, "device locked, leave it alone till handleScreenOff.");
            return;
        }

        // When ColorUtils.version is 10000 or more, the drag end is reported. Below that, only the
        // shared cancelled flag is set.
        if (ColorUtils.version >= 10000) {
            DragFileManager.reportDragEnd();
        } else {
            DragFileManager.cancelled = true;
        }

        // The cancel message goes out only while DragFileManager reports a transfer running.
        if (DragFileManager.transferring) {
            DragFileManager.sendToChannel((short)0xab, HandoffUtils.stringToUtf16Bytes("cancel"));
        }

    }
}
