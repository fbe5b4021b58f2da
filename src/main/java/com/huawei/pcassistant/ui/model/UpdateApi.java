package com.huawei.pcassistant.ui.model;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The update server: the update info of the latest package, as JSON at the update URL.
 */
public interface UpdateApi {
    @GET(".")
    Call<AppUpdateInfoModel> getUpdateInfo();
}
