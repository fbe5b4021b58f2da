package handoff.cast;

/**
 * Receiver of a PC cast channel (held as the channel's value): it learns when the cast session
 * opens or closes; the frames themselves reach it through BaseKeyframeList.dispatchMessage.
 */
public interface CastReceiver {
    /**
     * The cast session is open.
     *
     * @param localIp local address of the session
     * @param peerIp address of the PC
     */
    void notifyCastChannelOpened(String localIp, String peerIp);

    /**
     * The cast session closed; screen sharing stops.
     */
    void notifyCastChannelClosed();
}
