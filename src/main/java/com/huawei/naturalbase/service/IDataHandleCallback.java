package com.huawei.naturalbase.service;

/**
 * Added through NBClipboardManager.registerDataCallback. An equal callback is kept only once.
 */
public interface IDataHandleCallback {
    /**
     * Return the data corresponding to the scenario parameter 
     * @return indicates whether the data to be sent is belong to @scenario
     */
    boolean sendData(byte[] data,int offset,String scenario);
    /**
     * Return the supported scenario of data to be sent
     * @return supported scenario
     */
    String getScenario();
}
