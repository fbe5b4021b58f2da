/*
 * Forwards a switch's checked state to the control panel's capsule function as mute on or off, but
 * only when the change comes from a press, so programmatic setChecked calls do not send it again.
 */
package app.handoff10;

import android.widget.CompoundButton;

import com.huawei.pcassistant.collaboration.service.ControlPanelActivity;

import java.util.Objects;

public final class ControlPanelCheckListener implements CompoundButton.OnCheckedChangeListener{
    public final ControlPanelActivity activity;

    public ControlPanelCheckListener(ControlPanelActivity activityStatements){
        this.activity = activityStatements;
    }

    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
        Objects.requireNonNull(this.activity);
        if (compoundButton.isPressed()) {
            this.activity.capsuleFunction.setMuted(isChecked);
        }
    }
}
