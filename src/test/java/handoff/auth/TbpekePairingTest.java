package handoff.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.trustcircle.TrustCircleManager;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSecConnectorClient;
import com.huawei.pcassistant.service.MainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.handoff.channel.ModelChannel;
import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import app.tlv.TlvItem;
import channel.BidirectionalChannel;
import handoff.protocol.ConnectionConfigMessage;
import handoff8.SourceConnectionManager;
import protocol.Badge;
import protocol.KeyValue;
import protocol.LongStringIntMessage;
import protocol.MessageRegistryBeta;
import protocol.ProgressInfo;
import protocol.StringPair;
import util.HandoffSecurity;

@RunWith(RobolectricTestRunner.class)
public class TbpekePairingTest {
    private final List<byte[]> fromPhone = new ArrayList<>();

    private final List<byte[]> fromPad = new ArrayList<>();

    private ModelChannel phoneChannel;

    private ModelChannel padChannel;

    private Bundle account;

    /** A phone signed in to an account pairs a pad through its trust circle; PIN pairing is for one with none. */
    @Before
    public void signOut() {
        account = TrustCircleManager.getInstance().tcisInfo;
        TrustCircleManager.getInstance().tcisInfo = null;
    }

    @After
    public void signIn() {
        TrustCircleManager.getInstance().tcisInfo = account;
    }

    /** A channel with the pairing codec; what it sends is kept in sent. */
    private static ModelChannel channel(List<byte[]> sent) {
        BidirectionalChannel channel = new BidirectionalChannel(null, null, true, null);
        channel.attachSession(new Session("phone", "pad", "peer-1", true, 1L) {
            @Override
            public int sendBytes(byte[] data) {
                sent.add(data);
                return 0;
            }
        });
        channel.attachSession(new Session("phone", "pad", "peer-1", true, 2L));
        return new ModelChannel(channel, MessageRegistryBeta.INSTANCE);
    }

    /** Hands the oldest message one side sent to the other side, and returns it decoded. */
    private static TlvItem relay(List<byte[]> sent, ModelChannel to) {
        byte[] data = sent.remove(0);
        TlvItem item = MessageRegistryBeta.INSTANCE.decode(data, data.length, 0);
        ((BidirectionalChannel) to.channel).receive(data);
        return item;
    }

    /**
     * A phone pairs with a pad: the phone's key exchange starts from its pair-response handling
     * (message 60) and goes on in its security connector; the pad's sink connector answers with the
     * passcode the PC gave it. Runs until the phone has handled the pad's first answer.
     */
    private void pair(String phonePin, String padPin) {
        Context context = RuntimeEnvironment.getApplication();
        phoneChannel = channel(fromPhone);
        padChannel = channel(fromPad);
        PairDevice pad = new PairDevice();
        pad.brMac = "11:22:33:44:55:66";
        pad.deviceId = phonePin;
        pad.deviceType = 2;
        // The pad's answer to the pair request (result 0), kept as the device's connection config
        pad.connectConfig = new ConnectionConfigMessage();
        // The main service gives the connection manager its context and handler; the pairing
        // channel's build leaves the device and the security connector in place.
        Robolectric.buildService(MainService.class).create();
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        connMgr.mPairDev = pad;
        HandoffSecConnector phone = new HandoffSecConnector(context, phoneChannel, pad, pad.pairType);
        phone.start();
        connMgr.mSecConnector = phone;
        SourceConnectionManager.getInstance().session = phone;
        new HandoffSecConnectorClient(context, padChannel, pad.brMac).start();
        LongStringIntMessage passcode = new LongStringIntMessage();
        passcode.name = padPin;
        ((BidirectionalChannel) padChannel.channel).receive(MessageRegistryBeta.INSTANCE.encode(passcode));

        connMgr.mConnHandler.sendMessage(connMgr.mConnHandler.obtainMessage(60, pad));
        shadowOf(connMgr.mConnHandler.getLooper()).idle();
        assertTrue(relay(fromPhone, padChannel) instanceof KeyValue);
        assertEquals(0, ((Badge) relay(fromPad, phoneChannel)).level);
    }

    @Test
    public void phoneAndPadAgreeOnOneSessionKeyWithTheSamePin() throws Exception {
        pair("5A3C91E7", "5A3C91E7");
        String phoneKey = HandoffSecurity.peerRandom;
        assertEquals(64, phoneKey.length());
        StringPair third = (StringPair) relay(fromPhone, padChannel);
        ProgressInfo fourth = (ProgressInfo) relay(fromPad, phoneChannel);
        assertEquals(0, fourth.code);
        // Each side sent its keystore's public key (one process here: the same key) under its own
        // session key, and the phone's key opens both.
        assertArrayEquals(open(third.value, phoneKey), open(fourth.message, phoneKey));
    }

    @Test
    public void phoneRefusesThePadsAnswerWithAnotherPin() {
        pair("5A3C91E7", "5A3C91E8");
        assertTrue(fromPhone.isEmpty());
    }

    private static byte[] open(String ivAndCipher, String keyHex) throws Exception {
        return HandoffSecurity.aesCbcDecrypt(HandoffSecurity.hexToBytes(ivAndCipher.substring(32), ivAndCipher.length() - 32),
                HandoffSecurity.hexToBytes(keyHex, keyHex.length()), HandoffSecurity.hexToBytes(ivAndCipher, 32));
    }
}
