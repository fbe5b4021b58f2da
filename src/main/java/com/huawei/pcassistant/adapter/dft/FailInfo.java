/*
 * Holds the fail-type catalogue. FailType pairs each constant with a numeric id that other classes
 * use as a map key, and failNames gives a name string for some of those types. Ids run from -1 to
 * 14, then 100 to 109, then 200. failNames is built once when FailInfo initializes. It covers only
 * ids 1 and 3 to 14, so a get for any other type, such as FAIL_TYPE_AUTH, returns null.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.HashMap;

/**
 * 失败原因表，包含定义失败类型及失败类型名表
 */
public final class FailInfo {
	/**
	 * Ids are distinct but do not match declaration order, so ordinal() differs from getId(). For
	 * example, FAIL_TYPE_BT has ordinal 4 but id 3, and ConnectFailInfoManager keys its tables by
	 * the id.
	 */
	public enum FailType {
        /**
         * 默认错误
         */
        FAIL_TYPE_DEFAULT(-1),

        /**
         * 0， 成功
         */
        TYPE_SUCCESS(0),

        /**
         * 1， 开启session失败
         */
        FAIL_TYPE_OPEN_SESSION(1),

        /**
         * 2， 认证失败
         */
        FAIL_TYPE_AUTH(2),

        /**
         * 3， 蓝牙连接失败
         */
        FAIL_TYPE_BT(3),

        /**
         * 4， Wi-Fi P2P连接失败
         */
        FAIL_TYPE_WIFI(4),

        /**
         * 5， 设备管理认证失败
         */
        FAIL_TYPE_DM(5),

        /**
         * 6， 拉起中间站失败
         */
        FAIL_TYPE_MIDDLEWARE_PULL(6),

        /**
         * 7， 设备上线超时
         */
        FAIL_TYPE_DEVICE_ONLINE_TIMEOUT(7),

        /**
         * 8， HiSight失败
         */
        FAIL_TYPE_HISIGHT_FAIL(8),

        /**
         * 9，创建session服务失败
         */
        FAIL_TYPE_CREATE_SESSION_SERVER_FAIL(9),

        /**
         * 10，DMSDP失败
         */
        FAIL_TYPE_DMSDP_FAIL(10),

        /**
         * 11, pair失败
         */
        FAIL_TYPE_PAIR_FAIL(11),

        /**
         * 12, 冲突失败
         */
        FAIL_TYPE_CONFLICT_FAIL(12),

        /**
         * 13, 连接超时
         */
        FAIL_TYPE_CONNECT_TIMEOUT(13),

        /**
         * 14, 预连接
         */
        FAIL_TYPE_PRE_CONNECT(14),

        /**
         * 100, 预留
         */
        FAIL_TYPE_RESERVED_100(100),

        /**
         * 101，PC开启session失败
         */
        PC_FAIL_TYPE_OPEN_SESSION(101),

        /**
         * 102，PC认证失败
         */
        PC_FAIL_TYPE_AUTH(102),

        /**
         * 103，PC bt连接失败
         */
        PC_FAIL_TYPE_BT_CONNECT(103),

        /**
         * 104，PC bt连接断开
         */
        PC_FAIL_TYPE_BT_DISCONNECT(104),

        /**
         * 105，PC P2P连接失败
         */
        PC_FAIL_TYPE_WIFI_CONNECT(105),

        /**
         * 106，PC P2P连接断开
         */
        PC_FAIL_TYPE_WIFI_DISCONNECT(106),

        /**
         * 107，PC USB错误
         */
        PC_FAIL_TYPE_USB(107),

        /**
         * 108，PC MSDP错误
         */
        PC_FAIL_TYPE_MSDP(108),

        /**
         * 109，PC启动模式错误
         */
        PC_FAIL_TYPE_START_MODE(109),

        // 结束标记
        FAIL_TYPE_END(200);

        private final int type;
        FailType(int type) {
            this.type = type;
        }

        /**
         * 获取错误类型对应的id
         *
         * @return id
         */
        public int getId() {
            return type;
        }
    }

    /**
     * A single static instance shared by every caller. It is a plain HashMap, so a put from
     * anywhere changes the names all callers see.
     */
    public static final FailNameMap failNames = new FailNameMap();

    /**
     * Keyed by the FailType constant rather than its int id, unlike ConnectFailInfoManager's
     * providers, so a lookup needs the enum value.
     */
    public static final class FailNameMap extends HashMap<FailType, String> {
        FailNameMap() {
            // HashMap rounds a capacity of 15 up to a 16-slot table with a resize threshold of 12.
            // The 13 puts below therefore cause one resize as the last entry goes in.
            super(15);
            put(FailType.FAIL_TYPE_OPEN_SESSION, "OpenSessionFail");
            put(FailType.FAIL_TYPE_BT, "BluetoothConnectFail");
            put(FailType.FAIL_TYPE_WIFI, "WifiConnectFail");
            put(FailType.FAIL_TYPE_DM, "DmAuthFail");
            // The first four names start with a capital letter and the rest with a lowercase one,
            // so compare names exactly as stored.
            put(FailType.FAIL_TYPE_MIDDLEWARE_PULL, "MiddlewarePulledUpFail");
            put(FailType.FAIL_TYPE_DEVICE_ONLINE_TIMEOUT, "deviceOnlineTimeout");
            put(FailType.FAIL_TYPE_HISIGHT_FAIL, "hisightFail");
            put(FailType.FAIL_TYPE_CREATE_SESSION_SERVER_FAIL, "createSessionServerFail");
            put(FailType.FAIL_TYPE_DMSDP_FAIL, "dmsdpFail");
            put(FailType.FAIL_TYPE_PAIR_FAIL, "pairFail");
            put(FailType.FAIL_TYPE_CONFLICT_FAIL, "conflictFail");
            put(FailType.FAIL_TYPE_CONNECT_TIMEOUT, "connectTimeout");
            put(FailType.FAIL_TYPE_PRE_CONNECT, "preConnect");
        }
    }
}
