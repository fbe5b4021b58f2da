package com.huawei.pcassistant.adapter.dft;

/**
 * 错误原因映射表基类
 */
public abstract class FailInfoTable {
    /**
     * errorCode is a raw code within one fail type. In BtFailInfoTable, getFailCode returns
     * garnetorFailCode when errorCode has no mapping.
     */
    public abstract String getFailMessage(int errorCode);
    public abstract int getFailCode(int errorCode, int garnetorFailCode);
}
