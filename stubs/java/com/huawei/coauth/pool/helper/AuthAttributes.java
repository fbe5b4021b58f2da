// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): typed attribute set passed with auth calls
package com.huawei.coauth.pool.helper;

import com.huawei.coauth.pool.types.AuthAttributeType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public final class AuthAttributes {
    private final Map<AuthAttributeType, Object> values = new EnumMap<>(AuthAttributeType.class);

    private AuthAttributes() {
    }

    /** Creates an empty set for null, else decodes what serialize wrote; null for malformed data. */
    public static AuthAttributes create(byte[] data) {
        AuthAttributes attributes = new AuthAttributes();
        if (data == null) {
            return attributes;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                AuthAttributeType type = AuthAttributeType.values()[buffer.getInt()];
                byte kind = buffer.get();
                if (kind == 0) {
                    attributes.values.put(type, buffer.getInt());
                } else if (kind == 1) {
                    attributes.values.put(type, buffer.getLong());
                } else {
                    byte[] value = new byte[buffer.getInt()];
                    buffer.get(value);
                    attributes.values.put(type, value);
                }
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | NegativeArraySizeException e) {
            return null;
        }
        return attributes;
    }

    /** Each entry as: type ordinal (int), kind (0 int, 1 long, 2 bytes), value (bytes with an int length). */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Map.Entry<AuthAttributeType, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                out.writeInt(entry.getKey().ordinal());
                if (value instanceof Integer) {
                    out.writeByte(0);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(1);
                    out.writeLong((Long) value);
                } else {
                    out.writeByte(2);
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                }
            }
        } catch (IOException e) {
            // not thrown by an in-memory stream
        }
        return bytes.toByteArray();
    }

    public void setIntValue(AuthAttributeType type, int value) {
        values.put(type, value);
    }

    public void setLongValue(AuthAttributeType type, long value) {
        values.put(type, value);
    }

    public void setByteArrayValue(AuthAttributeType type, byte[] value) {
        values.put(type, value == null ? new byte[0] : value.clone());
    }

    public int getIntValue(AuthAttributeType type) {
        Object value = values.get(type);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public byte[] getByteArrayValue(AuthAttributeType type) {
        Object value = values.get(type);
        return value instanceof byte[] ? ((byte[]) value).clone() : null;
    }
}
