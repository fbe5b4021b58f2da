// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): description of an auth executor to register
package com.huawei.coauth.pool;

import com.huawei.coauth.pool.types.AuthType;
import com.huawei.coauth.pool.types.ExecutorSecureLevel;
import com.huawei.coauth.pool.types.ExecutorType;

public final class AuthExecutor {
    public final AuthType authType;
    public final ExecutorType executorType;
    public final long executorAbility;
    public final int publicKeyType;
    public final byte[] publicKey;
    public final ExecutorSecureLevel securityLevel;
    public final boolean volatileMode;
    public final String groupId;
    public final String deviceId;

    private AuthExecutor(Builder builder) {
        this.authType = builder.authType;
        this.executorType = builder.executorType;
        this.executorAbility = builder.executorAbility;
        this.publicKeyType = builder.publicKeyType;
        this.publicKey = builder.publicKey;
        this.securityLevel = builder.securityLevel;
        this.volatileMode = builder.volatileMode;
        this.groupId = builder.groupId;
        this.deviceId = builder.deviceId;
    }

    public static final class Builder {
        private AuthType authType;
        private ExecutorType executorType;
        private long executorAbility;
        private int publicKeyType;
        private byte[] publicKey;
        private ExecutorSecureLevel securityLevel;
        private boolean volatileMode;
        private String groupId;
        private String deviceId;

        public Builder setAuthType(AuthType authType) {
            this.authType = authType;
            return this;
        }

        public Builder setExecutorType(ExecutorType executorType) {
            this.executorType = executorType;
            return this;
        }

        public Builder setExecutorAbility(long executorAbility) {
            this.executorAbility = executorAbility;
            return this;
        }

        public Builder setExecutorPublicKey(int keyType, byte[] publicKey) {
            this.publicKeyType = keyType;
            this.publicKey = publicKey == null ? null : publicKey.clone();
            return this;
        }

        public Builder setExecutorSecurityLevel(ExecutorSecureLevel securityLevel) {
            this.securityLevel = securityLevel;
            return this;
        }

        public Builder setVolatileMode(boolean volatileMode) {
            this.volatileMode = volatileMode;
            return this;
        }

        public Builder setExecutorGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setExecutorDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public AuthExecutor build() {
            return new AuthExecutor(this);
        }
    }
}
