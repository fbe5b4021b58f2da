/*
 * Empty record state listener that the share screen manager installs on AudioRecordReceiverUtil.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import com.huawei.pcassistant.collaboration.util.AudioRecordReceiverUtil;

public final class PcAdapterStateListener implements AudioRecordReceiverUtil.RecordStateListener
{
}
