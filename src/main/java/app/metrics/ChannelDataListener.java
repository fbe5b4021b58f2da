/*
 * Outgoing side of a drag channel: sends bytes under a short id.
 */
package app.metrics;

public interface ChannelDataListener {

    public void send(short id, byte[] bytes);
}
