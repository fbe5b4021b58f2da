package com.huawei.pcassistant.ui.model;

import d.b_2;

/**
 * The update server: the update info of the latest package, as JSON at the update URL.
 */
public interface UpdateApi {
    b_2<AppUpdateInfoModel> getUpdateInfo();
}
