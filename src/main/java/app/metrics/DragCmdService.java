/*
 * Contract for a drag command service that starts, stops and reports a ready channel.
 */
package app.metrics;

public abstract class DragCmdService {

    public abstract void start(ServiceListener listener);

    public abstract void stop();

    public interface ServiceListener {

        public void onChannelReady(ChannelDataListener listener);
    }
}
