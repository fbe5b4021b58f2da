/*
 * Lists multi-screen collaboration event kinds: three failure kinds and one success-rate
 * statistic.
 */
package com.huawei.pcassistant.collaboration.util.bdreport;

public enum MultiScreenCollaborationEventType {
    BT_PAIR_FAILED,
    P2P_CONNECT_FAILED,
    COLLABORATION_FAILED,
    /**
     * 多屏协同成功率
     */
    SUCCESS_RATE_STATICS
}
