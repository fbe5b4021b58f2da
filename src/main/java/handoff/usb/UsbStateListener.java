/*
 * Receives USB point-to-point state changes and turns them into handler messages for its owner. It
 * casts the owner to a type based on kind. In both branches, state 1 or 2 posts the start message,
 * state 0 drops the long timeout, and any state drops the short timeout. A missing handler only
 * logs.
 */
package handoff.usb;

import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;

import android.util.Log;

import com.huawei.android.net.IUsbP2pCallback;

// kind 0: the owner is a UsbConnectionManager, any other kind: a HandoffConnMgr.
public final class UsbStateListener implements IUsbP2pCallback
{
    public final int kind;
    public final Object owner;

    public UsbStateListener(Object owner, int kind)
    {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onStateChange(int state)
    {
        // The cast depends on kind, so the owner passed to the constructor must match it.
        switch (this.kind)
        {
            case 0:
                UsbConnectionManager ucm = (UsbConnectionManager)this.owner;
                if (ucm.handler != null)
                {
                    TextHelper.logDebugStringInt("openUsbP2p: onStateChange state: ", state, "handoff-UsbConnMgr");
                    // States 1 and 2 are both treated as link up and post message 3; message 2 is
                    // removed on every callback, so any reported state cancels open's 3 s
                    // deadline.
                    if (state == 1 || state == 2)
                    {
                        ucm.handler.sendEmptyMessage(3);
                    }
                    if (state == 0)
                    {
                        ucm.handler.removeMessages(4);
                    }
                    ucm.handler.removeMessages(2);
                }
                else
                {
                    Log.w("handoff-UsbConnMgr", "openUsbP2p: mConnHandler is null");
                }
                break;

            default:
                HandoffConnMgr hcm = (HandoffConnMgr)this.owner;
                if (hcm.mConnHandler != null)
                {
                    TextHelper.logDebugStringInt("handleConnectUsb: requestUsbP2p onStateChange state: ", state, "HandoffConnMgr");
                    // Same mapping as the case above, with this handler's codes 69, 71 and 68 in
                    // place of 3, 4 and 2.
                    if (state == 1 || state == 2)
                    {
                        hcm.mConnHandler.sendEmptyMessage(69);
                    }
                    if (state == 0)
                    {
                        hcm.mConnHandler.removeMessages(71);
                    }
                    hcm.mConnHandler.removeMessages(68);
                }
                else
                {
                    Log.w("HandoffConnMgr", "handleConnectUsb: mConnHandler is null");
                }
                break;
        }
    }
}
