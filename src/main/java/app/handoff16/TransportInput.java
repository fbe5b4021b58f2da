package app.handoff16;

/**
 * Receiver of the drag commands a transfer channel parses from the PC's packets.
 */
public interface TransportInput {
    /**
     * One command packet from the PC.
     *
     * @param cmdType command code
     * @param commonMsg payload after the packet header
     */
    void receiveCommandMsgFromPc(short cmdType, byte[] commonMsg);
}
