/*
 * Holds the update description returned by the update server and drives the update check and the
 * download. checkPackage fetches the description through Retrofit with Gson, keeps the last result
 * in a static field, and compares its version with the installed version name. It calls
 * onUpdateFound only when the server version is higher. updatePackage binds to DownloadService and
 * passes its progress and stop events to the same callback type. Network callbacks arrive
 * asynchronously, so getInfo reflects only the most recent completed response.
 */
package com.huawei.pcassistant.ui.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.DownloadService;
import com.huawei.pcassistant.util.ApkChannelUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppUpdateInfoModel {

    public final static String TAG = AppUpdateInfoModel.class.getSimpleName();

    /**
     * This is the shared last response read through getInfo. It stays null until a check gets a
     * response, and a response without a body sets it back to null.
     */
    public static AppUpdateInfoModel mAppUpdateInfoModel = null;

    /**
     * Gson fills these fields by name from the response. A field that the response omits keeps its
     * initial empty or zero value.
     */
    private String version = "";

    private String content = "";

    private String md5 = "";

    private String sha256 = "";

    private int size = 0;

    private int forceUpdate = 0;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public static AppUpdateInfoModel getInfo() {
        return mAppUpdateInfoModel;
    }

    public static void checkPackage(final Context context, final UpdateCallback callback, final boolean showToast) {
        try {
            // The beta channel and the normal channel read their base URL from different string
            // resources.
            String updateUrl = ApkChannelUtil.isBetaChannel(context) ? context.getString(R.string.version_beta_download_url) : context.getString(R.string.version_download_url);
            // Retrofit rejects a base URL that does not end in a slash. That failure, like any
            // other setup failure, lands in the outer catch, which only logs and shows no toast
            // and calls no callback.
            UpdateApi call = new Retrofit.Builder().baseUrl(updateUrl).addConverterFactory(GsonConverterFactory.create())
                    .build().create(UpdateApi.class);
            call.getUpdateInfo().enqueue(new Callback<AppUpdateInfoModel>() {
                @Override
                public void onResponse(Call<AppUpdateInfoModel> call, Response<AppUpdateInfoModel> response) {
                    try {
                        // The installed version name is the comparison target. For example, server
                        // "1.2.10" against installed "1.2.9" counts as an update.
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        String version = pInfo.versionName;
                        // The static instance is overwritten on every response. A null value or a
                        // non-numeric version throws and is logged below. The callback does not
                        // fire, and a toast shows only when showToast is set.
                        mAppUpdateInfoModel = response.body();
                        Log.i(TAG, "succeed to get update info. serverVersion is " + mAppUpdateInfoModel.version);
                        // Only a strictly higher server version triggers the callback. An equal or
                        // lower version only shows the up-to-date toast, and only when showToast
                        // is set.
                        if (compareVersion(mAppUpdateInfoModel.version, version) == 1) {
                            callback.onUpdateFound(mAppUpdateInfoModel);
                        } else {
                            if (showToast) {
                                Toast.makeText(context, R.string.tost_checked_update, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "checkAndUpdate onResponse failed. ", e);
                        if (showToast) {
                            Toast.makeText(context, R.string.tost_recheck_update, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<AppUpdateInfoModel> call, Throwable t) {
                    if (showToast) {
                        Toast.makeText(context, R.string.tost_recheck_update, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "checkAndUpdate exception.", e);
        }
    }

    public static void updatePackage(final Context context, final UpdateCallback callback, final boolean allowMobile, final boolean forceUpdate) {
        // Binding through the application context keeps the connection independent of the calling
        // screen. BIND_AUTO_CREATE starts the service if it is not already running.
        context.getApplicationContext().bindService(new Intent(context, DownloadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
                DownloadService downloadService = downloadBinder.getService();
                // These settings are applied to the service each time a connection is made.
                downloadService.retryDownloadIfNeeded(false);
                downloadService.setContext(context);
                downloadService.setAllowMobileDownload(allowMobile);
                downloadService.setProgressListener(new DownloadService.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        // Progress is multiplied by 100 and truncated, so 0.456 becomes 45.
                        callback.onProgress((int)(progress * 100));
                    }

                    @Override
                    public void onStopped() {
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * @return 1: source > target; 0:source=target; -1:source < target
     */
    private static int compareVersion(String source, String target) {
        // Identical strings return early without parsing. Otherwise each part between dots is
        // parsed as an integer, so a non-numeric part throws NumberFormatException to the caller.
        if (source.equals(target)) {
            return 0;
        } else {
            String[] sourceArray = source.split("\\.");
            String[] targetArray = target.split("\\.");

            int len = Math.min(sourceArray.length, targetArray.length);
            int result = 0;
            int i = 0;

            // The loop stops at the first part whose difference is nonzero and leaves i at that
            // index. When all shared parts match, i equals the shorter length.
            for (i = 0; i < len && (result =
                    Integer.parseInt(sourceArray[i]) - Integer.parseInt(targetArray[i])) == 0; ++i) {
            }

            // When the shared parts are equal, the extra trailing parts decide. Any positive extra
            // part on the source side wins first, then the target side is checked, so "1.2" equals
            // "1.2.0" and "1.2.1" beats "1.2".
            if (result == 0) {
                for (int j = i; j < sourceArray.length; ++j) {
                    if (Integer.parseInt(sourceArray[j]) > 0) {
                        return 1;
                    }
                }

                for (int j = i; j < targetArray.length; ++j) {
                    if (Integer.parseInt(targetArray[j]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                // Only the sign of the first differing part matters, so "2.0" against "1.9" gives
                // 1.
                return result > 0 ? 1 : -1;
            }
        }
    }

    /**
     * checkPackage calls onUpdateFound. The download listener set in updatePackage calls
     * onProgress and onComplete.
     */
    public interface UpdateCallback {
        public void onComplete();
        public void onProgress(int percent);
        public void onUpdateFound(AppUpdateInfoModel model);
    }
}
