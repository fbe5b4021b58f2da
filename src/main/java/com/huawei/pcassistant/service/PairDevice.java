package com.huawei.pcassistant.service;

/**
 * Pairing target read from a PC's QR code or pairing link: the decrypted Bluetooth address, the
 * random key, the PC's protocol version and model info.
 */
public class PairDevice {
    public String btAddress;

    public String random;

    public int pairType;

    public String version;

    public String modelType;

    public String modelSubtype;
}
