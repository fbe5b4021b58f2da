/*
 * Adapts a list of ProjectionDeviceData to list rows. Each row shows the device name, an icon
 * chosen from the device type and capability bits, and a divider that is hidden on the last row.
 * Callers can swap the volatile list reference, so each accessor re-checks it for null and for its
 * size before reading. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package projection.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;

import app.handoff2.TextHelper;

import java.util.List;

/**
 * device list adapter
 */
public final class DeviceListAdapter extends BaseAdapter {
    public static final String TAG = TextHelper.appendSimpleName(DeviceListAdapter.class,
            TextHelper.startBuilder("VeldaLin:"));

    /**
     * May be null, in which case getCount reports 0 and getItem returns null.
     */
    public volatile List<ProjectionDeviceData> devices;

    /**
     * get tv device data
     *
     * @param devices tv devices data list
     */
    public DeviceListAdapter(List<ProjectionDeviceData> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        if (devices != null) {
            return devices.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Negative and out-of-range positions give null instead of throwing, and callers test the
        // result with instanceof.
        if (position < 0 || devices == null || devices.size() <= position) {
            return null;
        } else {
            return devices.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        // No row is built for an empty or null list or a missing parent; null is returned instead.
        boolean invalidParam = (devices == null) || devices.size() == 0 || parent == null;
        if (invalidParam) {
            return null;
        }

        if (convert == null) {
            convert = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.projection_tv_device_item, parent, false);
        }

        // Guards the getTag call below.
        if (convert == null) {
            Log.e(TAG, "bindView: convertView is null");
            return convert;
        }

        Object objTag = convert.getTag();

        // A missing tag, or a tag that is not a ViewHolder, is replaced by a new holder bound to
        // this view.
        ViewHolder tag;
        if (objTag == null) {
            tag = createViewHolder(convert);
        } else if (objTag instanceof ViewHolder) {
            tag = (ViewHolder) objTag;
        } else {
            tag = createViewHolder(convert);
        }

        // The size is checked again against position, because the volatile list may have been
        // replaced since the check above.
        if (devices == null || devices.size() <= position) {
            Log.w(TAG, TextHelper.concatStringInt(
                    "updateItem mListData is null or size of mTvDevices less than position, position: ", position));
        } else {
            Object obj = devices.get(position);
            if (obj instanceof ProjectionDeviceData) {
                ProjectionDeviceData projectionDeviceData = (ProjectionDeviceData) obj;
                tag.nameText.setText(projectionDeviceData.devName);

                // The TV icon is used only when none of three tests holds: isConnectable(),
                // deviceType 7 with capability bit 0x10 or 0x20 set, or isPcDevice() with bit
                // 0x800 set. For example, deviceType 7 with capability 0x20 gets
                // ic_hisight_device.
                if (!projectionDeviceData.isConnectable()
                    && !((projectionDeviceData.deviceType == 7)
                    && ((projectionDeviceData.capability & 0x30) != 0))
                    && !(projectionDeviceData.isPcDevice()
                    && ((projectionDeviceData.capability & 0x800) != 0))) {
                    tag.iconView.setImageResource(R.drawable.ic_projection_huawei_tv);
                } else {
                    tag.iconView.setImageResource(R.drawable.ic_hisight_device);
                }
            } else {
                Log.w(TAG, "updateItem obj is null");
            }
            // With 3 devices, only position 2 hides its divider. Other rows set VISIBLE
            // explicitly, because a recycled view may still carry GONE from an earlier last row.
            if ((devices.size() - 1) == position) {
                tag.divider.setVisibility(View.GONE);
            } else {
                tag.divider.setVisibility(View.VISIBLE);
            }
        }

        return convert;
    }

    /**
     * Looks up the three child views once and stores them in the view's tag, so reused views skip
     * findViewById.
     */
    public ViewHolder createViewHolder(View view) {
        ViewHolder tag;
        tag = new ViewHolder();
        tag.nameText = view.findViewById(R.id.tv_name);
        tag.iconView = view.findViewById(R.id.tv_icon);
        tag.divider = view.findViewById(R.id.tv_divider);
        view.setTag(tag);
        return tag;
    }

    /**
     * view holder for reuse some ui resources
     */
    public static final class ViewHolder {
        /**
         * tv name text
         */
        public TextView nameText;

        /**
         * tv icon image
         */
        public ImageView iconView;

        /**
         * split line
         */
        public View divider;
    }
}
