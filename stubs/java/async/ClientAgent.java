// Stand-in for the client of the phone's device profile service (the system service is not available off the phone): the service never connects, so queries return nothing and writes fail; the connection listener handed in is kept.
package async;

import android.content.Context;
import android.os.Bundle;

import app.connection.ConnectionListener;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;
import com.huawei.profile.service.AbstractSubscribeProfileListener;

import java.util.ArrayList;
import java.util.List;

public class ClientAgent {
    public final Context context;

    public final String packageName;

    /** The listener of the last connect call. */
    public ConnectionListener connectionListener;

    public ClientAgent(Context context) {
        this.context = context;
        this.packageName = context == null ? "" : context.getPackageName();
    }

    /** Starts binding the profile service; there is none, so the listener is never called. */
    public boolean connect(ConnectionListener listener) {
        this.connectionListener = listener;
        return false;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /** Re-reads the profiles from the service; there is none, so nothing changes. */
    public void refresh() {
    }

    public void disconnect() {
        this.connectionListener = null;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean putDevice(DeviceProfile profile) {
        return false;
    }

    public boolean putDeviceProfile(DeviceProfile profile) {
        return false;
    }

    public boolean addProfile(DeviceProfile profile) {
        return false;
    }

    public boolean deleteDevice(String deviceId) {
        return false;
    }

    public boolean deleteProfile(String deviceId) {
        return false;
    }

    public List<DeviceProfile> getDeviceProfiles(String deviceType, List<String> boundSources) {
        return new ArrayList<>();
    }

    public List<DeviceProfile> queryDevices(String serviceName, List<String> deviceTypes) {
        return new ArrayList<>();
    }

    public List<DeviceProfile> getDevicesByTypeEx(List<String> deviceTypes, List<String> serviceTypes, Bundle extra) {
        return new ArrayList<>();
    }

    public ServiceCharacteristicProfile getServiceProfile(String deviceId, String serviceId, List<String> trustDomains,
            Bundle extra) {
        return null;
    }

    public ServiceCharacteristicProfile getCharacteristicProfile(String deviceId, String serviceId,
            List<String> trustDomains, Bundle extra) {
        return null;
    }

    public ServiceCharacteristicProfile getServiceCharacteristicProfile(String deviceId, String serviceId,
            List<String> trustDomains, Bundle extra) {
        return null;
    }

    public Bundle subscribeDeviceProfile(List<?> subscribeInfos, AbstractSubscribeProfileListener listener,
            Bundle extra) {
        return new Bundle();
    }

    /** Writes a service characteristic of a device; fails as there is no profile service. */
    public boolean putServiceCharacteristic(String deviceId, ServiceCharacteristicProfile profile) {
        return false;
    }

    /** Writes a service of a device; fails as there is no profile service. */
    public boolean putServiceOfDevice(String deviceId, ServiceProfile profile) {
        return false;
    }

    /** Deletes services of a device; retCode 1 (failure) as there is no profile service. */
    public Bundle deleteServiceOfDevice(String deviceId, List<String> serviceIds, Bundle extra) {
        Bundle result = new Bundle();
        result.putInt("retCode", 1);
        return result;
    }

    /** Drops a subscription; retCode 1 (failure) as there is no profile service. */
    public Bundle unsubscribeDeviceProfile(List<?> subscribeInfos, AbstractSubscribeProfileListener listener,
            Bundle extra) {
        Bundle result = new Bundle();
        result.putInt("retCode", 1);
        return result;
    }
}
