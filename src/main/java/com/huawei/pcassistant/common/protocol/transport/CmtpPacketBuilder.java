package com.huawei.pcassistant.common.protocol.transport;

import android.util.Log;

import app.handoff2.TextHelper;

import java.util.ArrayDeque;
import java.util.Queue;

import util.CryptoException;
import util.HandoffSecurity;

/**
 * Splits an outgoing frame into the transport packets CmtpTransportParser reassembles: 0x5A, a
 * 4-byte big-endian size, a flag byte (0x80 when encrypted, low bits 0 single / 1 first / 2
 * middle / 3 last), the sequence number for split packets, the data and a CRC16 over everything
 * before it. An encrypted frame keeps its 5-byte header clear and carries a 16-byte IV followed
 * by the AES-CBC ciphertext of the rest.
 */
public final class CmtpPacketBuilder {
    private static final String TAG = "handoff-CmtpPacketBuilder";

    private static final int HEADER_LENGTH = 5;

    private static final int IV_LENGTH = 16;

    /**
     * Data bytes per packet; with header, flag, sequence number and checksum a packet stays within
     * the receiver's frame buffer.
     */
    private static final int MAX_PACKET_DATA = 1024 * 1024;

    private static final int MAX_PACKET_COUNT = 256;

    /**
     * Packets built by the last writeToResult call, in sending order.
     */
    public final Queue<byte[]> packetList = new ArrayDeque<>();

    public CmtpPacketBuilder() {
        new TransportInitializer();
    }

    /**
     * Builds the packets of one frame into packetList. Returns false, leaving the list empty, when
     * the frame is too short, encryption fails or the frame needs more packets than a sequence
     * number can count.
     */
    public final boolean writeToResult(byte[] frame, boolean needEncrypt, byte[] sessionKey) {
        packetList.clear();
        if (frame == null || frame.length < HEADER_LENGTH) {
            Log.e(TAG, "writeToResult: invalid frame");
            return false;
        }
        byte[] payload = frame;
        boolean encrypted = needEncrypt && sessionKey != null;
        if (encrypted) {
            byte[] iv = HandoffSecurity.generateRandomBytes(IV_LENGTH);
            byte[] plain = new byte[frame.length - HEADER_LENGTH];
            System.arraycopy(frame, HEADER_LENGTH, plain, 0, plain.length);
            byte[] cipher;
            try {
                cipher = HandoffSecurity.aesCbcEncrypt(plain, sessionKey, iv);
            } catch (CryptoException e) {
                Log.e(TAG, TextHelper.startBuilder("writeToResult encrypt failed ").append(e.getMessage()).toString());
                return false;
            }
            payload = new byte[HEADER_LENGTH + IV_LENGTH + cipher.length];
            System.arraycopy(frame, 0, payload, 0, HEADER_LENGTH);
            System.arraycopy(iv, 0, payload, HEADER_LENGTH, IV_LENGTH);
            System.arraycopy(cipher, 0, payload, HEADER_LENGTH + IV_LENGTH, cipher.length);
        }
        int count = (payload.length + MAX_PACKET_DATA - 1) / MAX_PACKET_DATA;
        if (count > MAX_PACKET_COUNT) {
            Log.e(TAG, TextHelper.concatStringInt("writeToResult: frame too large ", payload.length));
            return false;
        }
        for (int index = 0; index < count; index++) {
            int offset = index * MAX_PACKET_DATA;
            int length = Math.min(MAX_PACKET_DATA, payload.length - offset);
            int frameType;
            if (count == 1) {
                frameType = 0;
            } else if (index == 0) {
                frameType = 1;
            } else if (index == count - 1) {
                frameType = 3;
            } else {
                frameType = 2;
            }
            packetList.add(buildPacket(payload, offset, length, frameType, index, encrypted));
        }
        return true;
    }

    public final byte[] pollPacket() {
        return packetList.poll();
    }

    private static byte[] buildPacket(byte[] data, int offset, int length, int frameType, int fsn, boolean encrypted) {
        int flagLength = frameType == 0 ? 1 : 2;
        int size = flagLength + length;
        byte[] packet = new byte[HEADER_LENGTH + size + 2];
        packet[0] = 0x5A;
        packet[1] = (byte) (size >>> 24);
        packet[2] = (byte) (size >>> 16);
        packet[3] = (byte) (size >>> 8);
        packet[4] = (byte) size;
        packet[5] = (byte) ((encrypted ? 0x80 : 0) | frameType);
        if (frameType != 0) {
            packet[6] = (byte) fsn;
        }
        System.arraycopy(data, offset, packet, HEADER_LENGTH + flagLength, length);
        int checkEnd = HEADER_LENGTH + size;
        // Same CRC16 table walk as the parser's check.
        short checkValue = 0;
        for (int i = 0; i < checkEnd; i++) {
            checkValue = (short) (checkValue << 8 ^ TransportInput.CRC_TABLE[(packet[i] ^ checkValue >> 8) & 0xFF]);
        }
        packet[checkEnd] = (byte) (checkValue >> 8);
        packet[checkEnd + 1] = (byte) checkValue;
        return packet;
    }
}
