// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): a message between an executor and its peer
package com.huawei.coauth.pool.helper;

public final class AuthMessage {
    private final byte[] message;
    public final byte[] signature;

    private AuthMessage(byte[] message, byte[] signature) {
        this.message = message;
        this.signature = signature;
    }

    public static AuthMessage fromByteArray(byte[] message, byte[] signature) {
        return new AuthMessage(message == null ? new byte[0] : message.clone(),
                signature == null ? new byte[0] : signature.clone());
    }

    public byte[] getMessageByteArray() {
        return message.clone();
    }
}
