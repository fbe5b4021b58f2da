package com.huawei.distributed.data.client;

/**
 * Base of the proxies to the distributed data service.
 */
public abstract class DistributedDataProxyBase {
}
