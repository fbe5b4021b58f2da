// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): file receive events
package com.huawei.hwddmp.sessionservice;

public interface IFileReceiveListener {
    void onReceiveFileFinished(Session session, String[] files);
}
