/*
 * Shows a modal prompt asking the user to turn Bluetooth on, hosted in an activity whose window
 * has no title bar. Both buttons use BluetoothDialogClickListener and are told apart by the index
 * passed in, and DialogDismissListener is called whenever the dialog goes away.
 */
package com.huawei.pcassistant.adapter.sinkadapter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.pcassistant.R;

import handoff.bluetooth.BluetoothDialogClickListener;

import handoff.pin.DialogDismissListener;

import util.LogUtils;

public class BluetoothDialogActivity extends Activity {

    private static final String TAG = "Handoff-BluetoothDialogActivity";

    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added to the window, or Android
        // throws, so this stays right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtils.logInfo(TAG, "showOpenBluetoothDialog");
        // 对话框主题资源
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
        builder.setMessage(R.string.pad_open_bluetooth_message);
        AlertDialog dialog = builder.create();
        // Outside touches are ignored; a button or the back key closes the dialog, and either path
        // reaches the dismiss listener set below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.pad_open_bluetooth),
                new BluetoothDialogClickListener(this, DEFAULT_INDEX));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.pad_open_bluetooth_cancel),
                new BluetoothDialogClickListener(this, 1));
        dialog.setOnDismissListener(new DialogDismissListener(this, 1));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
}
