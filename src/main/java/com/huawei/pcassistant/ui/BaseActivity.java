/*
 * Gives the app's activities shared screen behaviour: a toolbar with optional back, settings and
 * scan buttons, permission and scan-result dialogs, and an app update flow. In the update flow,
 * updateCallback wraps each AppUpdateInfoModel event in a Message (1 found, 2 progress, 3
 * complete) and posts it to updateHandler, so all dialog work runs on the handler's thread. The
 * handler, showUpdateNoticeDialog and showMobileUpdateDialog share isDownloading and
 * progressDialog to decide whether progress is still shown. onDestroy drops queued messages and
 * dismisses the dialogs held in fields, so none of them outlive the activity.
 */
package com.huawei.pcassistant.ui;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.ui.model.AppUpdateInfoModel;
import app.handoff11.AppLogger;
import com.huawei.pcassistant.util.NetworkUtil;

/**
 * 基础activity类
 * 
 */
public class BaseActivity extends Activity
{
    /**
     * Holds the force-update dialog. showForceUpdateDialog checks it so that a second call while
     * it is showing does not build a duplicate.
     */
    public Dialog currentDialog = null;

    /**
     * The progress bar for a running download. It is created on the first progress message and set
     * back to null each time it is dismissed, so null means no bar is on screen.
     */
    private ProgressDialog progressDialog = null;

    /**
     * While this is true, progress messages are ignored. It becomes true when an update is found
     * or the bar is dismissed, and false when the user confirms a download or the download
     * completes.
     */
    private boolean isDownloading = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages from updateCallback are handled there, whichever thread the callback is invoked on.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Update found: setting the gate stops progress from reopening a stale bar, then
                // the notice dialog is shown and any leftover bar is closed. A failure to build
                // the dialog is only logged.
                case 1:
                {
                    isDownloading = true;
                    try
                    {
                        showUpdateNoticeDialog((AppUpdateInfoModel)msg.obj);
                    }
                    catch (Exception e)
                    {
                        AppLogger.info("BaseActivity", "showUpdateNoticeDialog error");
                    }
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                    break;
                case 2:
                {
                    // Progress is shown only while the gate is clear. For example, after the user
                    // dismisses the bar, onDismiss sets the gate, so later values such as 40 or 80
                    // are dropped instead of reopening it.
                    if (!isDownloading)
                    {
                        if (progressDialog == null)
                        {
                            // getIdentifier returns 0 when the named style does not exist, and the
                            // dialog then falls back to the default alert theme. The same lookup
                            // is repeated for every dialog built in this class.
                            int theme = BaseActivity.this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
                            progressDialog = new ProgressDialog(BaseActivity.this, theme);
                            android.view.Window window = progressDialog.getWindow();
                            WindowManager.LayoutParams wl = window.getAttributes();
                            wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            window.setAttributes(wl);
                            // For a forced update (getForceUpdate equal to 1), neither back nor a
                            // touch outside the bar closes it, so the user cannot leave it in the
                            // middle of a download.
                            if (AppUpdateInfoModel.getInfo() != null && AppUpdateInfoModel.getInfo().getForceUpdate() == 1)
                            {
                                progressDialog.setCancelable(false);
                                // 设置强制更新不能取消
                                progressDialog.setCanceledOnTouchOutside(false);
                            }
                            // A max of 100 with the horizontal style means each value is read as a
                            // percent; for example, 37 fills 37 of 100.
                            progressDialog.setMax(100);
                            progressDialog.setMessage(getString(R.string.dialog_title_updating));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    progressDialog = null;
                                    isDownloading = true;
                                }
                            });
                            progressDialog.show();
                        }
                        // Checked again because the creation block may have been skipped. Calling
                        // show on a dialog that is already visible has no further effect. The
                        // value from onProgress is then unboxed from the message.
                        if (progressDialog != null)
                        {
                            progressDialog.show();
                            progressDialog.setProgress((Integer)msg.obj);
                        }
                    }
                }
                    break;
                // Complete: closes the bar and clears the gate so that a later download can report
                // progress again.
                case 3:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    isDownloading = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns a string resource id into text and hands it to setToolbar.
     */
    public void setToolbarFromRes(int title, boolean canBack, boolean canSetting)
    {
        setToolbar(getString(title), canBack, canSetting);
    }

    /**
     * 设置title
     * 
     * @param title
     * @param canBack
     *            是否有后退按钮
     * @param canSetting
     *            是否有设置按钮（主页面有）
     */
    public void setToolbar(String title, boolean canBack, boolean canSetting)
    {
        // Requires a content view that already contains the toolbar, back, setting and scan views.
        // The title is looked up inside the toolbar, and the buttons across the whole content.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = toolbar.findViewById(R.id.activity_title);
        tv.setText(title);
        Button backButton = findViewById(R.id.activity_back);
        if (canBack)
        {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Back only finishes the current activity.
                    finish();
                }
            });
        }
        else
        {
            backButton.setVisibility(View.GONE);
        }

        Button settingButtin = findViewById(R.id.activity_setting);
        Button qrCodeScanButton = findViewById(R.id.activity_qrcodescan);
        // The settings and scan buttons are shown or hidden together, both controlled by
        // canSetting.
        if (canSetting)
        {
            settingButtin.setVisibility(View.VISIBLE);
            // 设置设置按钮的点击事件
            settingButtin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(BaseActivity.this, SettingActivity.class);
                    startActivity(intent);
                }
            });

            qrCodeScanButton.setVisibility(View.VISIBLE);
            // 设置扫一扫按钮的点击事件
            qrCodeScanButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startCapture(BaseActivity.this);
                }
            });
        }
        else
        {
            settingButtin.setVisibility(View.GONE);
            qrCodeScanButton.setVisibility(View.GONE);
        }
    }

    /**
     * 开始调用扫码软件
     * 
     * @param activity
     *            发起扫码的activity
     */
    public void startCapture(Activity activity)
    {
        // Uses the ZXing IntentIntegrator with a locked orientation and SmallCaptureActivity as
        // the scanner screen. The scan result comes back to the passed activity's
        // onActivityResult.
        com.google.zxing.integration.android.IntentIntegrator integrator =
                new com.google.zxing.integration.android.IntentIntegrator(activity);
        integrator.setOrientationLocked(true);
        integrator.setCaptureActivity(SmallCaptureActivity.class);
        integrator.initiateScan();
    }

    /**
     * 回到Main页面并退出
     */
    protected void exitToMain()
    {
        // Only starts MainActivity with an exit extra of true; this activity itself is not
        // finished here.
        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
        intent.putExtra("exit", true);
        startActivity(intent);
    }

    /**
     * 显示版本信息
     * 
     * @param info
     */
    private void showUpdateNoticeDialog(final AppUpdateInfoModel info)
    {
        int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        Builder builder = new Builder(this, theme);
        builder.setTitle(R.string.dialog_title_prepareupdate);
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout updateInfoLL = (LinearLayout)inflater.inflate(R.layout.update_confirm_dialog, null);

        TextView updateVersionTV = updateInfoLL.findViewById(R.id.update_version_value);
        updateVersionTV.setText(info.getVersion());
        TextView updateSizeTV = updateInfoLL.findViewById(R.id.update_size_value);
        // getSize is divided by 1024 as a float and printed with two decimals in front of the
        // filesize_mb text; for example, 5120 becomes "5.00".
        updateSizeTV.setText(String.format("%.2f%s", (float)(info.getSize() / 1024f), getString(R.string.filesize_mb)));
        TextView updateContentTV = updateInfoLL.findViewById(R.id.update_content_value);
        // The trailing newline leaves an empty line under the content text.
        updateContentTV.setText(info.getContent() + "\n");

        builder.setView(updateInfoLL);
        // For a forced update (value 1), the dialog cannot be cancelled, and its negative button
        // calls exitToMain instead of just closing.
        if (info.getForceUpdate() == 1)
        {// 强制更新
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    exitToMain();
                }
            });
        }
        else
        {
            builder.setNegativeButton(R.string.dialog_btn_cancleupdate, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(R.string.dialog_btn_okupdate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Network type 1 routes to the showMobileUpdateDialog confirmation before any
                // download starts. Any other type starts updatePackage at once with the false
                // flag.
                if (NetworkUtil.getNetworkType(BaseActivity.this) == 1)
                {
                    try
                    {
                        showMobileUpdateDialog(info.getForceUpdate() == 1);
                    }
                    catch (Exception e)
                    {
                        AppLogger.info("BaseActivity", "showMobileNetworkDownloadDialog error");
                    }
                }
                else
                {
                    // The gate is cleared before updatePackage so that the first progress message
                    // opens the bar.
                    isDownloading = false;
                    AppUpdateInfoModel.updatePackage(BaseActivity.this, updateCallback, false, info.getForceUpdate() == 1);
                }

            }
        });
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Places the dialog at the bottom centre. Every dialog built here does the same except the
        // permission and scan-result dialogs.
        wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wl);
        dialog.show();
    }

    /**
     * Turns update events into updateHandler messages whose what field selects the handler branch.
     * It is passed to both checkPackage and updatePackage, so every update dialog change goes
     * through handleMessage.
     */
    protected AppUpdateInfoModel.UpdateCallback updateCallback = new AppUpdateInfoModel.UpdateCallback()
    {
        @Override
        public void onUpdateFound(AppUpdateInfoModel info)
        {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = info;
            updateHandler.sendMessage(msg);
        }

        @Override
        public void onProgress(int progress)
        {
            Message msg = new Message();
            msg.what = 2;
            // The int is autoboxed to an Integer, which the handler casts back.
            msg.obj = progress;
            updateHandler.sendMessage(msg);
        }

        @Override
        public void onComplete()
        {
            Message msg = new Message();
            msg.what = 3;
            updateHandler.sendMessage(msg);
        }
    };

    /**
     * 显示必须升级的弹框
     * 
     */
    protected void showForceUpdateDialog()
    {
        // Builds a new dialog only when none is stored or the stored one is no longer showing.
        if (currentDialog == null || !currentDialog.isShowing())
        {
            int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
            Builder builder = new Builder(this, theme);
            builder.setTitle(R.string.dialog_title_forceupdate);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    exitToMain();
                }
            });
            builder.setPositiveButton(R.string.dialog_btn_okupdate, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // checkPackage is started with true before the dialog closes. Its result comes
                    // back through updateCallback; for example, onUpdateFound leads to the notice
                    // dialog.
                    AppUpdateInfoModel.checkPackage(BaseActivity.this, updateCallback, true);
                    dialog.dismiss();
                }
            });
            currentDialog = builder.create();
            Window window = currentDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(wl);
            currentDialog.show();
        }
    }

    /**
     * 显示移动网络下的升级的弹框
     */
    protected void showMobileUpdateDialog(final boolean forceUpdate)
    {
        int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        Builder builder = new Builder(this, theme);
        builder.setTitle(R.string.dialog_title_mobile_update);
        // Follows the same cancel rules as the notice dialog: a forced update offers quit instead
        // of cancel.
        if (forceUpdate)
        {// 强制更新
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    exitToMain();
                }
            });
        }
        else
        {
            builder.setNegativeButton(R.string.dialog_btn_cancleupdate, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(R.string.dialog_btn_okupdate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Clears the gate and starts the download with the true flag, where the notice
                // dialog passes false for other network types.
                isDownloading = false;
                AppUpdateInfoModel.updatePackage(BaseActivity.this, updateCallback, true, forceUpdate);
            }
        });
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wl);
        dialog.show();
    }

    /**
     * Builds an intent for this app's details page in system settings, where permissions can be
     * granted. FLAG_ACTIVITY_NEW_TASK lets the page start as its own task.
     */
    private Intent createAppSettingsIntent()
    {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From GINGERBREAD on, it uses the public APPLICATION_DETAILS_SETTINGS action with a
        // package URI. Older versions address the settings app's InstalledAppDetails class
        // directly and pass the package name as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            appSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            appSettingsIntent.setAction(Intent.ACTION_VIEW);
            appSettingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            appSettingsIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return appSettingsIntent;
    }

    /**
     * Shared by the storage and camera permission dialogs, so at most one permission dialog is
     * tracked, and showing one first closes the other.
     */
    private Dialog permissionDialog = null;

    /**
     * 显示存储权限的提示
     * 
     */
    protected void showStoragePermissionDialog()
    {
        int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        Builder builder = new Builder(this, theme);
        builder.setTitle(R.string.dialog_storage_permission_title);
        builder.setMessage(R.string.dialog_storage_permission_tip);
        // The dialog cannot be cancelled and closes only through its button, which opens settings
        // and finishes this activity. If settings cannot start, the error is ignored and the
        // activity still finishes.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_storage_permission_setting, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    startActivity(createAppSettingsIntent());
                }
                catch (Exception e)
                {
                    // 无法打开设置页面时忽略
                }
                dialog.dismiss();
                finish();
            }
        });
        // Dismisses any earlier permission dialog before the new one is shown, so repeated calls
        // do not stack dialogs.
        if (permissionDialog != null)
        {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 点击空白处不消失
        dialog.show();
        permissionDialog = dialog;
    }

    /**
     * 显示摄像头权限的提示
     * 
     */
    protected void showCameraPermissionDialog()
    {
        int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        Builder builder = new Builder(this, theme);
        builder.setTitle(R.string.dialog_storage_permission_title);
        // Follows the storage dialog's flow and reuses its title and button text; only the message
        // is the camera tip.
        builder.setMessage(R.string.dialog_camera_permission_tip);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_storage_permission_setting, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    startActivity(createAppSettingsIntent());
                }
                catch (Exception e)
                {
                    // 无法打开设置页面时忽略
                }
                dialog.dismiss();
                finish();
            }
        });
        if (permissionDialog != null)
        {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 点击空白处不消失
        dialog.show();
        permissionDialog = dialog;
    }

    /**
     * 显示扫码结果
     * 
     */
    protected void showScanResultDialog(final String url)
    {
        // Shows the scanned text under a tip and offers to open it with NetworkUtil.openUrl or to
        // cancel. The dialog is not stored in a field, so onDestroy does not dismiss it.
        int theme = this.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        Builder builder = new Builder(this, theme);
        builder.setTitle(R.string.dialog_storage_permission_title);
        builder.setMessage(getString(R.string.dialog_scanresult_openurl_tip) + "\n\n" + url);
        // 浏览器打开
        builder.setPositiveButton(R.string.dialog_scanresult_openurl_btn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                NetworkUtil.openUrl(BaseActivity.this, url);
                dialog.dismiss();
            }
        });
        // 取消
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy()
    {
        // Pending update messages are dropped and every dialog tracked in a field is dismissed
        // here.
        super.onDestroy();
        // Null matches every token. Without this call, a queued found or progress message could
        // try to show a dialog on a destroyed activity.
        updateHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (permissionDialog != null)
        {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        // 如果当前dialog正在显示，需要关闭
        if (currentDialog != null && currentDialog.isShowing())
        {
            currentDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so no dialog reference
        // outlives the activity.
        currentDialog = null;
    }
}
