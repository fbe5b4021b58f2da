package com.huawei.pcassistant.collaboration.ime;

/**
 * The payload of an IME message: writeToBytes() writes it to bytes, readFromBytes(byte[]) reads it
 * from bytes and returns itself, size() gives its length in bytes.
 */
public abstract class ImePayload {
    public abstract byte[] writeToBytes();

    public abstract ImePayload readFromBytes(byte[] data);

    public abstract int size();
}
