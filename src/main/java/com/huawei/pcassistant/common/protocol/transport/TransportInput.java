package com.huawei.pcassistant.common.protocol.transport;

/**
 * Checksum table of the CMTP transport frames: CRC-16 (polynomial 0x1021, MSB first), looked up one
 * byte at a time by CmtpTransportParser.
 */
public final class TransportInput {
    public static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            CRC_TABLE[i] = crc & 0xFFFF;
        }
    }

    private TransportInput() {
    }
}
