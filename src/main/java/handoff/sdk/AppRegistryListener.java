package handoff.sdk;

/**
 * removeAppInfo calls onAppRemoved while holding HandoffAppRegistry.listenerLock.
 */
public interface AppRegistryListener {
    /**
     * 通知注册成功
     *
     * @param appId 注册的应用ID
     * @param appType 注册的应用服务
     */
    void onAppRegistered(String appId, int appType);

    /**
     * 通知更新
     *
     * @param appId 注册的应用ID
     * @param appType 注册的应用服务
     */
    void onAppUpdated(String appId, int appType);

    /**
     * 通知注销
     * 
     * @param appId 注册的应用ID
     * @param appType 注册的应用服务
     */
    void onAppRemoved(String appId, int appType);
}
