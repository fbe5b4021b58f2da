/*
 * Implements HandoffListener for the handoff service; onStart and onStop only call
 * LogUtils.checkModuleLoggable with the class-wide log tag, and the constructor leaves the
 * MessageListener handler null.
 */
package handoff10;

import app.ble.MessageListener;
import app.handoff.listener.HandoffListener;
import app.handoff2.TextHelper;
import util.LogUtils;

///////////////////////////////////////////////////////////////////////
// Handoff service
///////////////////////////////////////////////////////////////////////
public final class HandoffService implements HandoffListener {
    
    static public final String logTag = TextHelper.appendSimpleName(HandoffService.class,
            TextHelper.startBuilder("Handoff - "));

    public MessageListener handler;

    public HandoffService() {
        this.handler = null;
    }
    
    @Override
    public final void onStart() {
        LogUtils.checkModuleLoggable(logTag);
    }
    
    @Override
    public final void onStop() {
        LogUtils.checkModuleLoggable(logTag);
    }
}
