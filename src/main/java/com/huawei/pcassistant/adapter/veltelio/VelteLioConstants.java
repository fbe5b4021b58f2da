package com.huawei.pcassistant.adapter.veltelio;

/**
 * Magic window values shared by the service and its binder.
 */
public final class VelteLioConstants {
    /**
     * Package of the magic window client that registered its callback (the caller of
     * registerCallback, which needs the signature permission MAGIC_WINDOW_SERVICE). The config
     * file URIs are granted to it.
     */
    public static volatile String MAGIC_WINDOW_PACKAGE_NAME = "";

    private VelteLioConstants() {
    }
}
