/*
 * Starts or stops one DMSDP device service through a PadAdapter, with the task type choosing the
 * path: 0 takes the audio branch and any other value the camera branch. Every action first needs
 * checkDeviceMatch to pass, else nothing happens. Before starting, the camera branch pushes a
 * parameter map to the shared DMSDP adapter while holding PadAdapter.LOCK, then starts the service
 * the same way audio does. Stopping differs between the types only in the log tag.
 */
package app.handoff3;

import android.util.Log;

import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import app.handoff.device.MsdpMediaDeviceBase;

import java.util.HashMap;

import com.huawei.dmsdpsdk.AdapterLog;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;

import com.huawei.dmsdpsdk.PadAdapter;

import util.LogUtils;

/**
 * Starts and stops a single DMSDP device service (type 0: audio, otherwise: camera)
 */
public final class DeviceServiceTask extends MsdpMediaDeviceBase {
    /**
     * 0 selects audio handling; every other value, including negatives, selects camera handling.
     */
    public final int type;

    public DeviceServiceTask(PadAdapter adapter, DMSDPDevice device, DMSDPDeviceService deviceService, int type) {
        super(adapter, device, deviceService);
        this.type = type;
    }

    public void startDeviceService() {
        // The default label comes first, but Java still routes type 0 to case 0; only the
        // remaining values fall to default.
        switch (type) {
            default:
                if (checkDeviceMatch()) {
                    DMSDPDeviceService deviceService = (DMSDPDeviceService) this.deviceService;
                    if (checkDeviceMatch()) {
                        HashMap<String, Object> parameters = new HashMap<>(10);
                        //手机上的镜头方向
                        parameters.put("VIRCAM_PHONE_SCREEN_ORI", DMSDPConfig.DeviceOri.PORTRAIT);
                        //自动
                        parameters.put("VIRCAM_DEVICE_SCREEN_ORI", DMSDPConfig.DeviceOri.AUTOROTATION);
                        //分辨率适配策略
                        parameters.put("VIRCAM_PROCESS_STRATGY", DMSDPConfig.FrameProcessStratgy.MAX_SCREEN_FILL);
                        //自动旋转
                        parameters.put("VIRCAM_AUTO_ORIENTATION", Boolean.TRUE);
                        //是否需要镜像处理
                        parameters.put("VIRCAM_DO_MIRROR", Boolean.FALSE);
                        parameters.put("VIRCAM_TYPE", DMSDPConfig.VirCameraType.SWITCH_CAMERA);
                        LogUtils.logInfo("Handoff-MsdpCameraDeviceImpl", "update camera device service");
                        try {
                            // Holding PadAdapter.LOCK keeps the read of the static dmsdpAdapter
                            // and the update call together against other code that locks it.
                            synchronized (PadAdapter.LOCK) {
                                DmsdpAdapterProxy dmsdpAdapter = PadAdapter.dmsdpAdapter;
                                // A missing adapter skips only the parameter update; the service
                                // is still started below.
                                if (dmsdpAdapter == null) {
                                    AdapterLog.logError("PadAdapter", "mDMSDPAdapter is null");
                                } else {
                                    dmsdpAdapter.updateDeviceService(3, deviceService, 207, parameters);
                                }
                            }
                        } catch (SecurityException e) {
                            Log.e("Handoff-MsdpCameraDeviceImpl", "update camera service exception");
                        }
                    }
                    // The start result is only logged, so callers cannot learn from this method
                    // whether the service started.
                    int result = ((PadAdapter) adapter).startService((DMSDPDeviceService) deviceService);
                    LogUtils.logInfo("Handoff-MsdpCameraDeviceImpl", "startDeviceService-DMSDPDeviceService:"
                            + deviceService + ",start result: " + result);
                }

                break;
            case 0:
                if (checkDeviceMatch()) {
                    int result = ((PadAdapter) adapter).startService((DMSDPDeviceService) deviceService);
                    LogUtils.logInfo("Handoff-MsdpAudioDeviceImpl", "startDeviceService-DMSDPDeviceService:"
                            + deviceService + ",start result: " + result);
                }
                break;
        }
    }

    /**
     * Both branches call stopService the same way; the type only picks the log tag.
     */
    public void stopDeviceService() {
        switch (type) {
            default:
                if (checkDeviceMatch()) {
                    int result = ((PadAdapter) adapter).stopService((DMSDPDeviceService) deviceService);
                    LogUtils.logInfo("Handoff-MsdpCameraDeviceImpl", "stopDeviceService-DMSDPDeviceService:"
                            + deviceService + ",stop result: " + result);
                }
                break;
            case 0:
                if (checkDeviceMatch()) {
                    int result = ((PadAdapter) adapter).stopService((DMSDPDeviceService) deviceService);
                    LogUtils.logInfo("Handoff-MsdpAudioDeviceImpl", "stopDeviceService-DMSDPDeviceService:"
                            + deviceService + ",stop result: " + result);
                }
                break;
        }
    }
}
