/*
 * Holds a ReceiveFileView so ScreenshotCustLayout can reach it through its configuration-change
 * listener.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view;

public final class ConfigListenerAdapter implements ScreenshotCustLayout.ConfigChangedListener {
    public final ReceiveFileView receiveFileView;

    public ConfigListenerAdapter(ReceiveFileView rfv) {
        receiveFileView = rfv;
    }
}
