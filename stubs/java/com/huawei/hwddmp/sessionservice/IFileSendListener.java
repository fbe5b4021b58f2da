// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): file send events
package com.huawei.hwddmp.sessionservice;

public interface IFileSendListener {
    void onSendFileFinished(Session session, int event, String name);
}
