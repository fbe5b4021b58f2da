/*
 * Control surface for a call channel: state checks, muting, start, stop, hold and release.
 */
package app.handoff10;

public interface CallChannelControl {

    boolean isActive();

    boolean isConnected();

    void setMuted(boolean muted);

    void start();

    void stop();

    void release();

    void hold();
}
