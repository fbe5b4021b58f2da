/*
 * Builds two static lookup tables, each pairing a frame byte array from HicomApi with the TlvCodec
 * handler for it, and exposes a lazily created singleton. The tables are filled once, in insertion
 * order, when the class is initialised, so they are complete before getInstance or any other
 * static use returns. bootEntries holds five entries and cmdEntries holds ten.
 */
package app.onehop.handoff;

import app.callback.ProtocolRegistry;
import handoff2.HandoffCreatorRegistry;
import app.handoff.message.MessageRegistry;
import app.handoff.search.HandoffParcelFactory;
import app.handoff2.TextHelper;
import app.tlv.TlvCodec;
import handoff.betaclub.BetaClubRegistry;
import handoff.types.PrimaryTypeRegistry;
import handoff.types.SecondaryTypeRegistry;
import handoff11.HicomApi;
import protocol.MessageFactory;
import protocol.MessageRegistry2;
import protocol.MessageRegistryAlt;
import protocol.MessageRegistryBeta;
import util.LogUtils;

import java.util.List;

public final class CmdChannelManager {
    private static final String LOG_TAG = "handoff-CmdChannelManager";
    /**
     * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed object.
     */
    public static volatile CmdChannelManager instance;
    /**
     * A frame can appear more than once here, with a different handler each time. For example, the
     * ack frame is paired with three handlers and the connect frame with two.
     */
    public static List<CmdChannelEntry> bootEntries = TextHelper.synchronizedArrayList();
    public static List<CmdChannelEntry> cmdEntries = TextHelper.synchronizedArrayList();

    public static final class CmdChannelEntry {
        public byte[] payload;
        public TlvCodec handler;

        public CmdChannelEntry(byte[] payload, TlvCodec handler) {
            // The clone means a later change to the caller's array does not alter the stored
            // frame. A null payload throws NullPointerException here.
            this.payload = payload.clone();
            this.handler = handler;
        }
    }

    static {
        bootEntries.add(new CmdChannelEntry(HicomApi.getAckFrame(), handoff.protocol.MessageFactory.INSTANCE));
        bootEntries.add(new CmdChannelEntry(HicomApi.getAckFrame(), ProtocolRegistry.INSTANCE));
        bootEntries.add(new CmdChannelEntry(HicomApi.getConnectFrame(), PrimaryTypeRegistry.instance));
        bootEntries.add(new CmdChannelEntry(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE));
        bootEntries.add(new CmdChannelEntry(HicomApi.getAckFrame(), SecondaryTypeRegistry.instance));

        byte[] sessionEndFrame = HicomApi.getSessionEndFrame();
        MessageRegistry sessionEndHandler;
        // The holder's instance is read while holding the MessageRegistry class lock.
        synchronized (MessageRegistry.class) {
            sessionEndHandler = MessageRegistry.InstanceHolder.INSTANCE;
        }
        cmdEntries.add(new CmdChannelEntry(sessionEndFrame, sessionEndHandler));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getResetFrame(), MessageRegistryAlt.INSTANCE));
        byte[] bindFrame = HicomApi.getBindFrame();
        // 先等待类锁释放，再读取实例
        synchronized (HandoffParcelFactory.class) {
        }
        // INSTANCE is read only after the empty synchronized block has acquired and released the
        // class lock.
        cmdEntries.add(new CmdChannelEntry(bindFrame, HandoffParcelFactory.INSTANCE));
        byte[] startFrame = HicomApi.getStartFrame();
        app.handoff.message3.MessageRegistry startHandler;
        // This is the message3 MessageRegistry, not the handoff.message one used above.
        // Both names are kept fully qualified or imported, so swapping them changes which handler
        // gets the start frame.
        synchronized (app.handoff.message3.MessageRegistry.class) {
            startHandler = app.handoff.message3.MessageRegistry.instance;
        }
        cmdEntries.add(new CmdChannelEntry(startFrame, startHandler));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getQueryFrame(), MessageFactory.INSTANCE));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getFindFrame(), MessageRegistry2.INSTANCE));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getSendFrame(), BetaClubRegistry.getInstance()));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getDataFrame(), handoff.dfs.ProtocolRegistry.instance));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getDisconnectFrame(), app.handoff8.MessageFactory.getInstance()));
        cmdEntries.add(new CmdChannelEntry(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE));
    }

    /**
     * Being public, the constructor lets callers create extra instances outside getInstance.
     */
    public CmdChannelManager() {
        LogUtils.checkModuleLoggable(LOG_TAG);
    }

    public static CmdChannelManager getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (CmdChannelManager.class) {
                if (instance == null) {
                    instance = new CmdChannelManager();
                }
            }
        }
        return instance;
    }
}
