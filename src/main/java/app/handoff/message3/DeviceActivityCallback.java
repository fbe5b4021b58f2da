/*
 * Confirm handler for a dialog. On confirm it logs and then calls handleMultiScreen on the
 * activity captured at construction, not on the static IntelligentLifeActivity instance it also
 * reads.
 */
package app.handoff.message3;

import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;

import app.handoff15.DialogUtils;
import util.LogUtils;

public final class DeviceActivityCallback implements DialogUtils.DialogCallback {
    public final IntelligentLifeActivity activity;

    public DeviceActivityCallback(IntelligentLifeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        LogUtils.logInfo("handoff-DeviceActivity", "openWifiSwitch");
        IntelligentLifeActivity owner = this.activity;
        IntelligentLifeActivity intelligentLife = IntelligentLifeActivity.instance;
        owner.handleMultiScreen();
    }
}
