package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.os.Message;

/**
 * Wraps one message listener so the channel dispatch tables can map each message code to its
 * handler.
 */
public final class MessageCallbackHolder {

    /**
     * Interface of message callback
     */
    public interface MessageCallback {

        /**
         * Handle the message.
         * @param message of handler
         */
        void onMessage(Message message);
    }

    /**
     * Dispatch calls this listener directly; a null listener fails when its message code arrives.
     */
    public MessageCallback listener;

    /**
     * Construct class for message callback
     * @param listener to be created
     */
    public MessageCallbackHolder(MessageCallback listener) {
        this.listener = listener;
    }

}
