package com.huawei.pcassistant.collaboration.ime;

/**
 * The payload of an IME message: l() writes it to bytes, k(byte[]) reads it from bytes and returns
 * itself, e() gives its length in bytes.
 */
public abstract class ImePayload {
    public abstract byte[] l();

    public abstract ImePayload k(byte[] data);

    public abstract int e();
}
