/*
 * Shows a bottom-anchored dialog while VeldaLin searches for projection devices, with Cancel and
 * Help buttons and a list of found devices. onResume hands its SearchingHandler to
 * TvDeviceListManager, shows the dialog in its searching layout, restarts the search when
 * Bluetooth and Wi-Fi are both on, and sets the static visibility and activity flags. onPause
 * reverses most of that: it clears the list, moves VeldaLin to IDLE_STATE unless searchCancelled
 * is set or a connection is in progress, unregisters the handler, dismisses the dialog, and
 * finishes unless skipFinish is set. onDestroy clears searchActive only for the instance that last
 * resumed.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.projection.DialogWindowUtils;

import handoff.pin.DialogClickListener;

import clicklistener.ActivityDialogClickListener;

import projection.ui.DeviceItemClickListener;
import projection.ui.DeviceListAdapter;
import projection.ui.SearchingHandler;
import projection.ui.TvDeviceListManager;

import util.HandoffRadioUtil;
import util.LogUtils;

import java.util.ArrayList;

public class ProjectionSearchingActivity extends Activity implements DialogInterface.OnKeyListener {

    /**
     * Handed to the adapter at construction; onPause clears it so a later resume starts with an
     * empty list.
     */
    public ArrayList deviceList = new ArrayList<>(10);

    public DeviceListAdapter deviceAdapter = new DeviceListAdapter(deviceList);

    public View dialogView;

    public ListView deviceListView;

    public RelativeLayout searchingTitleLayout;

    public RelativeLayout searchResultTitleLayout;

    public TextView searchingTitleView;

    public TextView searchingMessageView;

    public AlertDialog searchingDialog;

    /**
     * One-shot flag: when set, the next onPause keeps the activity alive and resets it to false.
     */
    public boolean skipFinish = false;

    /**
     * These are static, so all instances share them. onPause clears searchVisible and onDestroy
     * of the instance that last resumed clears searchActive.
     */
    public static boolean searchVisible;

    /**
     * Lets onDestroy tell whether a newer instance has resumed since; an older instance being
     * destroyed leaves searchActive set.
     */
    private static ProjectionSearchingActivity activeInstance;

    public static boolean searchActive;

    /**
     * When true, onPause leaves VeldaLin's projection state alone; onDestroy resets it to false.
     */
    public boolean searchCancelled = false;

    public SearchingHandler searchHandler;

    /**
     * Puts the dialog in its searching layout: searching title and message visible, result title
     * and device list hidden.
     */
    public final void showSearchingView() {
        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "enter showSearchingView");
        searchingTitleLayout.setVisibility(View.VISIBLE);
        searchResultTitleLayout.setVisibility(View.GONE);
        searchingTitleView.setVisibility(View.VISIBLE);
        searchingMessageView.setVisibility(View.VISIBLE);
        deviceListView.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogWindowUtils.applyTransparentWindow(this);
        dialogView = getLayoutInflater().inflate(R.layout.projection_searching_dialog, null);
        searchingTitleLayout = dialogView.findViewById(R.id.searching_title);
        searchResultTitleLayout = dialogView.findViewById(R.id.searching_result_title);
        searchingTitleView = dialogView.findViewById(R.id.projection_searching_title);
        searchingMessageView = dialogView.findViewById(R.id.projection_searching_message);
        deviceListView = dialogView.findViewById(R.id.available_tv_devices_list);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new DeviceItemClickListener(this));
        View startDialog = dialogView;
        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "enter showStartView");
        int themeEmuiDialogAlert = getResources().getIdentifier(
                "androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder alertDialogBuilder =
            new AlertDialog.Builder(this, themeEmuiDialogAlert);
        // Cancel and Help each get their own listener, both holding this activity.
        alertDialogBuilder.setNegativeButton(R.string.dialog_btn_cancel,
            new DialogClickListener(this, 2));
        alertDialogBuilder.setPositiveButton(R.string.dialog_btn_help,
            new ActivityDialogClickListener(this, this, 1));
        searchingDialog = alertDialogBuilder.create();
        Window window = searchingDialog.getWindow();
        if (window == null) {
            Log.e("VeldaLin:ProjectionSearchingActivity",
                    "alertDialog window is null");
        } else {
            // FLAG_FULLSCREEN goes on the dialog's window; when the window is null only the error
            // is logged and the dialog is still built.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Zero spacing on all sides, so the inflated view fills the dialog body.
        searchingDialog.setView(startDialog, 0, 0, 0, 0);
        // Touches outside do not cancel it; Back is handled through onKey.
        searchingDialog.setCanceledOnTouchOutside(false);
        searchingDialog.setOnKeyListener(this);
        DialogWindowUtils.setBottomGravity(searchingDialog);
        // Created last; onResume registers it with TvDeviceListManager and onDestroy drops its
        // pending messages.
        searchHandler = new SearchingHandler(this);
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "onDestroy");
        super.onDestroy();
        // searchActive is cleared only when no newer instance has resumed since this one did.
        if (activeInstance == this) {
            searchActive = false;
            activeInstance = null;
        }
        searchCancelled = false;
        // Drops any queued messages so none reach this activity after it is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Acts once per press, on the key release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            VeldaLin.getInstance(this).cancelScan();
            if (!isFinishing()) {
                finish();
            }
            // Clearing the field makes onPause's null check skip the dismiss for this dialog.
            searchingDialog = null;
            LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "keycode back");
        }
        return false;
    }

    @Override
    public final void onPause() {
        LogUtils.checkModuleLoggable("VeldaLin:ProjectionSearchingActivity");
        super.onPause();
        // The static flag is cleared on every pause, whichever instance is pausing.
        searchVisible = false;
        deviceList.clear();
        // Unless searchCancelled is set, pausing moves VeldaLin to IDLE_STATE and sends connect
        // message 7, except while it is in CONNECTING_STATE.
        if (!searchCancelled) {
            VeldaLin projection = VeldaLin.getInstance(this);
            String tag = VeldaLin.TAG;
            LogUtils.logInfo(tag, "Cancel device search when UI pause.");
            if (projection.state != VeldaLin.ProjectionState.CONNECTING_STATE) {
                LogUtils.logInfo(tag, "Cancel device search, mProjectionState to IDLE_STATE");
                projection.state = VeldaLin.ProjectionState.IDLE_STATE;
                projection.sendConnectMessage(7);
            }
        }
        // Empties the shared device list and unregisters this activity's handler, so later device
        // updates are not delivered here.
        TvDeviceListManager.getInstance().updateTvDevices(null);
        TvDeviceListManager.getInstance().handler = null;
        if (searchingDialog != null && searchingDialog.isShowing()) {
            searchingDialog.dismiss();
        }
        // A set skipFinish spares this one pause from finishing; the next pause finishes as usual.
        if (skipFinish) {
            skipFinish = false;
        } else if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onResume() {
        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "onResume");
        super.onResume();
        // Registered before the search restarts, so device updates from the new search reach this
        // activity's handler.
        TvDeviceListManager.getInstance().handler = searchHandler;
        showSearchingView();
        // Each resume reopens the dialog in its searching layout, because onPause always clears
        // the list and dismisses the dialog.
        searchingDialog.show();
        // The search restarts only when both Bluetooth and Wi-Fi are on; otherwise the dialog is
        // shown without a new search.
        if (HandoffRadioUtil.isBluetoothEnabled() && HandoffRadioUtil.isWifiEnabled(this)) {
            VeldaLin.getInstance(this).restartDeviceSearch();
        }
        searchVisible = true;
        searchActive = true;
        // Recorded as the most recent instance so that only its onDestroy clears searchActive.
        activeInstance = this;
        // Sent after the flags are set, so the handler sees this activity as visible and active
        // when it processes message 4.
        searchHandler.sendEmptyMessage(4);
    }
}
