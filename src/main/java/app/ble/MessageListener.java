/*
 * Callback that receives each incoming ControlChannel through onMessage.
 */
package app.ble;

import stream.ControlChannel;

public interface MessageListener {
    void onMessage(ControlChannel msg);
}
