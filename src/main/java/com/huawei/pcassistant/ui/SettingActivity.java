/*
 * Builds the settings screen: a connection-method spinner bound to the stored connection setting,
 * entries that open the help and about screens, an update check and an exit action. The spinner's
 * positions follow connectionMethodLabels, so position 0 means Wi-Fi and any other position means
 * the second method. Each selection is written straight back to ConnectionSettings. The update
 * check is throttled by a flag that a short-lived background thread clears three seconds after
 * each accepted tap.
 */
package com.huawei.pcassistant.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.ui.model.AppUpdateInfoModel;
import com.huawei.pcassistant.util.ApkChannelUtil;
import app.handoff11.AppLogger;
import com.huawei.pcassistant.util.ConnectionSettings;

public class SettingActivity extends BaseActivity {

    private Spinner connectionMethodSpinner;

    private String tag = "com.huawei.pcassistant.SettingActivity";

    /**
     * The order defines the spinner positions. Index 0 is read and written as Wi-Fi elsewhere in
     * this class, so reordering these entries would invert the stored setting.
     */
    private int[] connectionMethodLabels = new int[] {
            R.string.wifi_connect_method,
            R.string.gc_connect_method
    };

    /**
     * It is volatile because the UI thread reads and sets it while the timer thread clears it.
     */
    private volatile boolean checkingUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        createAppSettingsIntent();
    }

    private void createAppSettingsIntent() {
        this.setToolbarFromRes(R.string.action_settings, true, false);

        // Each label id is turned into its string once, keeping the same order as the resource
        // ids.
        String[] options = new String[connectionMethodLabels.length];
        for (int i = 0; i < connectionMethodLabels.length; i++) {
            options[i] = getString(connectionMethodLabels[i]);
        }

        connectionMethodSpinner = this.findViewById(R.id.add_minzsp);
        // The adapter receives the spinner itself so that drop-down rows can mark the current
        // selection.
        CheckedItemAdapter adapter = new CheckedItemAdapter(this, R.layout.spinner_checked_text, options, connectionMethodSpinner);
        adapter.setDropDownViewResource(R.layout.spinner_item_layout);
        connectionMethodSpinner.setAdapter(adapter);

        // The initial selection mirrors the stored setting: true maps to position 0 and false to
        // position 1.
        boolean isWifiConn =  ConnectionSettings.isWifiConnection(this);
        if(isWifiConn){
            connectionMethodSpinner.setSelection(0, true);
        }else{
            connectionMethodSpinner.setSelection(1, true);
        }

        LinearLayout connectionMethod = this.findViewById(R.id.setting_layout_connecttion_method);
        // The row is hidden when the channel does not support choosing a method. The spinner stays
        // bound and keeps its listener.
        if(!ApkChannelUtil.isConnectionMethodSupported(this)){
            connectionMethod.setVisibility(View.GONE);
        }

        // The listener is registered after the initial selection is set. A callback for that
        // position writes back the value that was just read, so it changes nothing.
        connectionMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 stores a non-Wi-Fi connection.
                boolean isWifi = position == 0;
                ConnectionSettings.setWifiConnection(isWifi, SettingActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LinearLayout help = this.findViewById(R.id.setting_layout_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout about = this.findViewById(R.id.setting_layout_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout check_update = this.findViewById(R.id.setting_layout_check_update);

        check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within three seconds of a started check are ignored. The flag is set before
                // the request starts, so a second tap during the network call also returns early.
                if (!checkingUpdate) {
                    checkingUpdate = true;
                    Toast.makeText(SettingActivity.this, R.string.tost_checking_update, Toast.LENGTH_SHORT).show();
                    AppUpdateInfoModel.checkPackage(SettingActivity.this,updateCallback, true);
                    // Block repeated checks for three seconds
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared only after the full sleep. An interrupt skips
                            // the reset, and the check then stays blocked.
                            try {
                                Thread.sleep(3000L);
                                checkingUpdate = false;
                            } catch (InterruptedException e) {
                                AppLogger.debug(tag, "initUI Thread unkown error");
                            }
                        }
                    });
                    thread.start();
                }
            }
        });

        TextView exitButton = this.findViewById(R.id.btn_quit_view);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToMain();
            }
        });
    }

    /**
     * Adds a checked or unchecked marker to each drop-down row, depending on whether the row
     * matches the spinner's current selection.
     */
    public class CheckedItemAdapter extends ArrayAdapter<String> {
        String items[] = new String[0];
        Context context;
        Spinner spinner;
        public CheckedItemAdapter(Context context, int layoutResourceId, String[] objects, Spinner spinner) {
            super(context, layoutResourceId, objects);
            // Keeps its own copy of the labels for the drop-down rows. The closed spinner view
            // uses the base adapter's array.
            this.items = objects.clone();
            this.context = context;
            this.spinner = spinner;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused when one is available, and a new row is inflated only when
            // there is none.
            if(view == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                view = vi.inflate(R.layout.spinner_item_layout, parent, false);
            }
            TextView text = view.findViewById(R.id.spinner_item_label);
            ImageView image = view.findViewById(R.id.spinner_item_checked_image);
            text.setText(items[position]);
            // The marker is worked out again each time a row is bound, so it follows the selection
            // every time the drop-down opens.
            if(spinner.getSelectedItemPosition() == position ) {
                image.setImageResource(R.drawable.selected);
            } else {
                image.setImageResource(R.drawable.unselected);
            }
            return view;
        }
    }
}
