/*
 * Receives the HiPlay adapter requested by startSelraRio and stores it in GarneTorApiUtil.adapter.
 * If an adapter arrives, the shared event listener is registered on it, and a pending cast resumes
 * through message 10 while isAudioCasting is still set. A null adapter or a failed registration
 * runs the fail path. A dead binder tears down all shared HiPlay state.
 */
package handoff.selrario;

import android.util.Log;

import com.huawei.dmsdpsdk2.hiplay.HiPlayAdapter;

import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * AdapterGetCallback
 */
public final class AdapterGetCallback implements HiPlayAdapter.GarneTorAdapterCallback {
    private static final String TAG = "handoff-WifiSelraRio-GarneTorApiUtil";

    @Override
    public void onAdapterGet(HiPlayAdapter adapter) {
        Log.i(TAG, "Enter onAdapterGet.");
        // Stored before the null check, so a null delivery also resets the shared field that
        // cancelSelraRio and deInit test.
        GarneTorApiUtil.adapter = adapter;

        if (adapter == null) {
            Log.e(TAG, "HiPlayAdapter is null.");
            WifiSelraRioManager.SelraRioManagerHolder.instance.handleSelraRioFail();
            return;
        }

        int result = adapter.registerGarneTorListener(GarneTorApiUtil.listener);
        if (result != 0) {
            SinkLogHelper.logErrorWithCode("RegisterGarneTorListener error. result: ", result, TAG);
            // handleSelraRioFail clears isAudioCasting through cancelSelraRio, so after a
            // registration failure the check below is false and no cast is resumed.
            WifiSelraRioManager.SelraRioManagerHolder.instance.handleSelraRioFail();
        }
        if (WifiSelraRioManager.SelraRioManagerHolder.instance.isAudioCasting) {
            Log.i(TAG, "Audio cast is processing, start cast audio.");
            // 10: 开始音频投射
            SelraRioViewManager.InstanceHolder.instance.sendMessage(10);
        }
    }

    @Override
    public void onBinderDied() {
        Log.e(TAG, "Enter onBinderDied.");
        GarneTorApiUtil.deInit();
    }
}
