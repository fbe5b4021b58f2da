/*
 * Handles a tap on a row of the projection device search list. It marks the search as cancelled,
 * then checks the tapped entry against the entry at the same position in the VeldaLinController
 * device list. Only when the two device names match does it open the connecting screen and start
 * the connection. Whatever the outcome, the searching dialog is dismissed and the searching
 * activity is finished.
 */
package projection.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.VeldaLinController;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;

import app.handoff2.TextHelper;
import util.LogUtils;
import app.veldalin.DeviceList;

import java.util.ArrayList;
import java.util.List;

public final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    public final ProjectionSearchingActivity activity;

    public DeviceItemClickListener(ProjectionSearchingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before anything else, so it is true even when the click leads to no connection.
        activity.searchCancelled = true;
        // getItem returns null for an out-of-range position, and the instanceof check then goes
        // straight to closing the dialog.
        Object obj = activity.deviceAdapter.getItem(position);
        if (obj instanceof ProjectionDeviceData) {
            ProjectionDeviceData item = (ProjectionDeviceData) obj;
            LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity",
                    TextHelper.startBuilder("onItemClick: deviceName:").append(item.devName).append(", pos:")
                            .append(position).toString());
            VeldaLin projection = VeldaLin.getInstance(activity);
            VeldaLinController controller = VeldaLinController.getInstance(
                    projection.context, projection.deviceAdapter, projection.handler);
            DeviceList deviceList = controller.deviceCallback;
            List<ProjectionDeviceData> dataList;
            // Without a device callback an empty list is used, which ends in the no-data branch
            // below.
            if (deviceList == null) {
                Log.e(VeldaLinController.TAG, "mAdapter is null");
                dataList = new ArrayList<>(10);
            } else {
                dataList = deviceList.getDevices();
            }

            if (dataList == null || dataList.size() <= 0) {
                Log.e(VeldaLin.TAG, "ConnectDevice dataList has no data.");
            } else if (position >= 0 && position < dataList.size()) {
                ProjectionDeviceData chosenTv = dataList.get(position);
                if (!chosenTv.devName.equals(item.devName)) {
                    Log.e(VeldaLin.TAG, TextHelper.startBuilder("not chosen tv:").append(chosenTv.devName)
                            .append(",").append(item.devName).toString());
                } else {
                    LogUtils.logInfo(VeldaLin.TAG, "On item click when connect device.");
                    // The connecting screen is started before connectDevice is called for the same
                    // device.
                    projection.startConnectingActivity(chosenTv.devName);
                    projection.connectDevice(chosenTv);
                }
            } else {
                String msgString = TextHelper.concatStringInt("pos is invalid:", position);
                Log.e(VeldaLin.TAG, msgString);
            }
        }
        // Runs for every click, including clicks that connected nothing.
        activity.searchingDialog.dismiss();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
