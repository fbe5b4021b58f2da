/*
 * Runs a bound service that downloads an APK through the system DownloadManager, reports its
 * progress, checks its SHA-256 and opens the package installer. Binding registers a
 * download-content observer and a completion receiver, then posts a delayed start message to the
 * handler; that message registers a network receiver and starts the download, or first asks about
 * using the mobile network. Content changes schedule a poller on the executor, which queries
 * DownloadManager and sends progress back through the same handler to the listener. The completion
 * receiver verifies the file against the hash from AppUpdateInfoModel, then installs it or deletes
 * it and shows a failure dialog. The network receiver can cancel the download when connectivity
 * changes.
 */
package com.huawei.pcassistant.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.ui.MainActivity;
import com.huawei.pcassistant.ui.model.AppUpdateInfoModel;
import com.huawei.pcassistant.util.ApkChannelUtil;
import com.huawei.pcassistant.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service for downloading files
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Created by startDownload after each enqueue and shut down and nulled by stopDownloadTask, so
     * a non-null value means progress polling is allowed.
     */
    private ScheduledExecutorService executor = null;
    private DownloadManager downloadManager;
    private DownloadObserver downloadObserver;
    private BroadcastReceiver completeReceiver;
    private DownloadBinder binder;
    /**
     * Receives progress fractions and stop notices; calls are skipped while it is null.
     */
    private ProgressListener progressListener;
    /**
     * Set by stopDownload and cleared by downloadLatestApk; retryDownloadIfNeeded(false) restarts
     * only while this is true.
     */
    private boolean stopped = false;
    /**
     * While false, startDownload limits a request to Wi-Fi when the active network is not metered,
     * and the start message and network receiver act on a network type of 1.
     */
    private boolean allowMobileDownload = false;
    /**
     * Id returned by DownloadManager.enqueue; 0 means no download is active, and completion
     * broadcasts with any other id are ignored.
     */
    private long downloadId = 0L;
    /**
     * Must be set through setContext before the start message runs, because startDownload and both
     * dialogs use it without a null check.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAllowMobileDownload(boolean isAllowMobileDownload) {
        this.allowMobileDownload = isAllowMobileDownload;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The observer is created here, not in onCreate, so registerDownloadObserver, which skips
        // a null observer, only takes effect once the service is bound.
        downloadObserver = new DownloadObserver();
        registerDownloadObserver();
        registerDownloadReceiver();
        // The start runs one second after binding, so a caller that binds can still set the
        // context, listener and mobile flag first.
        handler.sendEmptyMessageDelayed(2, 1000);
        return binder;
    }

    /**
     * ProgressListener interface definition
     */
    public interface ProgressListener {

        /**
         * Call back function.
         *
         * @param fPercent Float
         */
        public void onProgress(float fPercent);

        /**
         * Call back function.
         */
        public void onStopped();
    }

    // what == 1: progress update, what == 2: start the update task
    @SuppressWarnings("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Progress messages are dropped while no listener is set; the start message below is
            // handled either way.
            if (progressListener != null) {
                if (1 == msg.what) {
                    // The fraction is downloaded bytes over total bytes, e.g. arg1 = 512 and arg2
                    // = 2048 give 0.25; when the query finds no row both are -1, so the result is
                    // 1.0.
                    progressListener.onProgress((float) msg.arg1 / (float) msg.arg2);
                }
            }
            if (2 == msg.what) {
                // Registration runs on every start message, but registerNetworkChange's flag keeps
                // a second receiver from being added.
                registerNetworkChange();
                if (allowMobileDownload) {
                    downloadLatestApk();
                } else {
                    int state = NetworkUtil.getNetworkType(DownloadService.this);
                    if (state == 1) {
                        showMobileNetworkDialog();
                    } else {
                        downloadLatestApk();
                    }
                }
            }
        }
    };

    /**
     * Lets a client in the same process reach the service instance after binding.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so every onBind returns the same binder.
        binder = new DownloadBinder();
    }

    private class DownloadObserver extends ContentObserver {
        public DownloadObserver() {
            // Passing the handler makes onChange run on the handler's thread.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each content change schedules another two-second poll on the same executor; nothing
            // is scheduled before the first enqueue or after stopDownloadTask.
            if (null != executor) {
                executor.scheduleAtFixedRate(progressPoller, 0, 2, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * A forced call always posts the start message; otherwise it restarts only after stopDownload
     * has set the stopped flag.
     */
    public void retryDownloadIfNeeded(boolean forceDownload) {
        if (forceDownload) {
            handler.sendEmptyMessage(2);
        } else {
            if (stopped) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    private void downloadLatestApk() {
        // Clearing the flag first lets the network receiver treat the new download as active.
        stopped = false;
        if (ApkChannelUtil.isBetaChannel(this)) {
            // Appending the current time in milliseconds makes each request URL different; the
            // resource string decides which build channel's address is used.
            startDownload(getString(R.string.apk_beta_download_url) + "&random=" + System.currentTimeMillis());
        } else {
            startDownload(getString(R.string.apk_download_url) + "&random=" + System.currentTimeMillis());
        }
    }

    /**
     * Acts only on completion broadcasts for the current download id; notification-click
     * broadcasts match the filter but fall through to the default case.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null) {
                Log.w(TAG, "intent is null");
                return;
            }
            action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "action is null");
                return;
            }
            // A missing extra gives -1, which the id check below rejects.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    if (downloadId == id && id != -1 && downloadManager != null) {
                        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                        if (null != uri) {
                            Log.i(TAG, "download completed\uff0cAPK path is " + uri.getPath());
                            AppUpdateInfoModel appInfo = AppUpdateInfoModel.getInfo();
                            // Returning here skips stopDownload, so the stopped flag stays false
                            // for this download.
                            if (appInfo == null) {
                                Log.i(TAG, "onReceive: content is null");
                                break;
                            }
                            String sha256 = appInfo.getSha256();
                            // The expected hash comes from the cached update info, and the file is
                            // hashed again at its resolved path.
                            if (DownloadService.verifySha256(context, uri, sha256)) {
                                installApk(context, uri);
                            } else {
                                try {
                                    // With a forced update, closing the dialog sends MainActivity
                                    // an exit request.
                                    showVerifyFailDialog(appInfo.getForceUpdate() == 1);
                                    // If the path cannot be resolved, new File(null) throws, which
                                    // the RuntimeException handler catches and logs.
                                    File file = new File(getRealFilePath(context, uri));
                                    if (file.exists()) {
                                        boolean isDeleteSuccess = file.delete();
                                        if (!isDeleteSuccess) {
                                            Log.e(TAG, "delete error");
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "apk verify sha error");
                                }
                            }
                            // Runs after either outcome, which resets the id, stops polling and
                            // tells the listener.
                            stopDownload();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void showVerifyFailDialog(boolean force) {
        // The theme is looked up by name at runtime; if it is not found getIdentifier returns 0
        // and the builder uses its default theme.
        int themes = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        // Uses the context from setContext, since a dialog needs a window context rather than the
        // service.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themes);
        builder.setTitle(R.string.dialog_storage_permission_title);
        builder.setMessage(R.string.dialog_apkverify_fail);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // Only a forced update makes MainActivity exit; otherwise the dialog just closes.
                if(force){
                    Intent intent = new Intent(DownloadService.this, MainActivity.class);
                    intent.putExtra("exit", true);
                    startActivity(intent);
                }
            }
        });

        // Cancelling the dialog takes the same path as the quit button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if(force){
                    Intent intent = new Intent(DownloadService.this, MainActivity.class);
                    intent.putExtra("exit", true);
                    startActivity(intent);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void startDownload(String url) {
        // The manager is fetched here, so queryDownloadStatus and the network receiver depend on a
        // download having been started first.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setAllowedOverRoaming(true);
        //disable mobile network download
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi-only is set only when the active network is not metered and mobile download is not
        // allowed; in every other case the request keeps its default network types.
        if (connManager != null && !connManager.isActiveNetworkMetered() && !allowMobileDownload) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(false);
        // The file goes to the app's external downloads directory under a fixed name, so each
        // download targets the same file.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "Hwpcassistant.apk");
        downloadId = downloadManager.enqueue(request);
        // Any earlier executor is shut down and replaced, so polling from an older download cannot
        // continue once a new one is enqueued.
        if (null != executor && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        completeReceiver = new DownloadCompleteReceiver();
        // Registered on the service's context, so onDestroy must unregister it through
        // unregisterDownloadReceiver.
        registerReceiver(completeReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        if (null != completeReceiver) {
            unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
    }

    private void registerDownloadObserver() {
        if (null != downloadObserver) {
            // Passing false for descendants means only changes reported on this exact URI reach
            // the observer.
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), false,
                    downloadObserver);
        }
    }

    private void unregisterDownloadObserver() {
        if (null != downloadObserver) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * Shuts down polling and also clears every pending handler message, which removes queued
     * progress updates and any start message not yet delivered.
     */
    private void stopDownloadTask() {
        if (null != executor && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            pollProgress();
        }
    };

    private void pollProgress() {
        // The array holds downloaded bytes, total bytes and status; the status goes in the
        // message's object field and the handler does not read it.
        int[] bytesAndStatus = queryDownloadStatus(downloadId);
        handler.sendMessage(handler.obtainMessage(1, bytesAndStatus[0], bytesAndStatus[1],
                bytesAndStatus[2]));
    }

    private int[] queryDownloadStatus(long downloadId) {
        // These defaults are returned unchanged when the cursor is null or empty, e.g. for an id
        // that has been removed.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // getColumnIndex returns -1 for a missing column, unlike the two lookups above,
                // which throw.
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made by onBind and the start message, then stops polling and
        // clears handler messages.
        super.onDestroy();
        unregisterDownloadReceiver();
        unregisterNetworkChange();
        unregisterDownloadObserver();
        stopDownloadTask();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Installation package
     *
     * @param context .
     * @param uri     .
     */
    public static void installApk(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, the content URI from DownloadManager is passed with a read grant;
        // older versions get a file URI built from the resolved path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            String url = getRealFilePath(context, uri);
            intent.setDataAndType(Uri.parse("file://" + url), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    public static boolean verifySha256(Context context, Uri uri, String sha256) {
        try {
            String crc = getRealFilePath(context, uri);
            // Only the algorithm lookup failure is caught by the outer handler; every other
            // failure is caught inside and also ends in false.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(crc));
                if (fis == null) {
                    return false;
                }

                int m;
                while ((m = fis.read(buffer)) != -1) {
                    instance.update(buffer, 0, m);
                }
                // Both hashes are compared as numbers, so hex letter case and leading zeros do not
                // matter, e.g. "00AB" equals "ab". A null or non-hex expected value throws here
                // and the method returns false.
                BigInteger cloudSha = new BigInteger(sha256.toLowerCase(Locale.US), 16);
                // The signum 1 makes the digest a non-negative number even when its first byte is
                // 0x80 or higher.
                BigInteger localSha = new BigInteger(1, instance.digest());
                boolean verify = localSha.equals(cloudSha);
                fis.close();
                return verify;
            } catch (Exception e) {
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e(TAG, "Excption errors");
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException error");
        }
        return false;
    }

    /**
     * Get real file path according to the uri
     *
     * @param context .
     * @param uri     .
     * @return file path
     */
    public static String getRealFilePath(Context context, Uri uri) {
        // Returns null for a null URI, for schemes other than file and content, and for a content
        // URI whose query gives no row or no data column.
        String strFilePath = null;
        if (null != uri) {
            String scheme = uri.getScheme();
            if (scheme == null) {
                // A URI without a scheme is treated as a plain file path.
                strFilePath = uri.getPath();
                Log.i(TAG, "getRealFilePath: scheme is null");
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                strFilePath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // For content URIs the path is read from the provider's data column, which only
                // works when the provider exposes that column.
                Cursor cursor = context.getContentResolver()
                        .query(uri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            strFilePath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return strFilePath;
    }

    protected void showMobileNetworkDialog() {
        int themes = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        // Like the verify dialog, this depends on the context from setContext.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themes);
        builder.setTitle(R.string.dialog_title_mobile_update);

        builder.setNegativeButton(R.string.dialog_btn_cancleupdate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Cancelling marks the download stopped, so a later retryDownloadIfNeeded(false)
                // posts the start message again.
                stopDownload();
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.dialog_btn_okupdate,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Set before the retry so the start message goes straight to
                        // downloadLatestApk instead of showing this dialog again.
                        allowMobileDownload = true;
                        Log.i(TAG, "download need mobilenetwork - restart");
                        retryDownloadIfNeeded(true);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Places the dialog at the bottom centre of the screen.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);
        dialog.show();
    }

    public void stopDownload() {
        Log.i(TAG, "stopDownloadApk");
        stopDownloadTask();
        // Resetting the id makes later completion broadcasts for the old download fail the id
        // check.
        downloadId = 0L;
        stopped = true;
        if (progressListener != null) {
            progressListener.onStopped();
        }
    }

    /**
     * Created with the service so the same instance is registered and unregistered.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private boolean networkRegistered = false;

    public void registerNetworkChange() {
        if (!networkRegistered) {
            Log.i(TAG, "registerNetworkChange");
            IntentFilter f = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                // Uses the application context, so the receiver stays registered until
                // unregisterNetworkChange runs.
                getApplicationContext().registerReceiver(networkReceiver, f);
            } catch (Exception e) {
                Log.e(TAG, "fail register Network Change error.", e);
            }
            // Set even when registration throws, so later calls do not try again.
            networkRegistered = true;
        }
    }

    public void unregisterNetworkChange() {
        // The flag makes repeated calls, such as from onDestroy, harmless.
        if (networkRegistered) {
            Log.i(TAG, "unRegisterNetworkChange");
            try {
                getApplicationContext().unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                Log.e(TAG, "fail unRegister Network Change error.", e);
            }
            networkRegistered = false;
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Monitoring network conditions
         **/
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!allowMobileDownload) {
                int state = NetworkUtil.getNetworkType(context);
                if (state == 1) {
                    // Acts only while a download is active: it removes the download from
                    // DownloadManager, stops polling and asks the user whether to continue.
                    if (downloadId != 0L) {
                        Log.i(TAG, "download need mobilenetwork - stop");
                        downloadManager.remove(downloadId);
                        stopDownloadTask();
                        downloadId = 0L;
                        showMobileNetworkDialog();
                    }
                }
            }

            // Runs after the check above, which does not set the stopped flag, so a download just
            // cancelled there can still be stopped here if connectivity is lost.
            if (!stopped) {
                if (!NetworkUtil.isNetworkConnected(context)) {
                    // Losing connectivity ends the session through stopDownload and shows a toast
                    // asking the user to check for updates again later.
                    stopDownload();
                    Toast.makeText(context, R.string.tost_recheck_update, Toast.LENGTH_SHORT).show();
                } else {
                    Log.i(TAG, "network is ok");
                }
            }
        }
    }
}
