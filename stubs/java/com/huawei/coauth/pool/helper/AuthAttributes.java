// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): typed attribute set passed with auth calls
package com.huawei.coauth.pool.helper;

import com.huawei.coauth.pool.types.AuthAttributeType;

import java.util.EnumMap;
import java.util.Map;

public final class AuthAttributes {
    private final Map<AuthAttributeType, Object> values = new EnumMap<>(AuthAttributeType.class);

    private AuthAttributes() {
    }

    /** Creates an empty set for null; serialized sets are only decoded by the system service. */
    public static AuthAttributes create(byte[] data) {
        return data == null ? new AuthAttributes() : null;
    }

    public void setIntValue(AuthAttributeType type, int value) {
        values.put(type, value);
    }

    public void setLongValue(AuthAttributeType type, long value) {
        values.put(type, value);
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
