/*
 * Wraps another CallChannelControl and forwards every call to it. After each of the five actions
 * it reports an event through ControlPanelManager.instance, while the two status queries pass
 * through unreported. The report follows the delegated call, so a delegate that throws reports
 * nothing.
 */
package app.handoff10;

import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.collaboration.util.bdreport.PhonePcPanelReportEntry;

/**
 * 面板操作接口，新增上报操作
 */
public final class ReportingPanelListener implements CallChannelControl{
    public final CallChannelControl decorated;

    public ReportingPanelListener(CallChannelControl decorated){
        this.decorated = decorated;
    }

    @Override public void start(){
        this.decorated.start();
        ControlPanelManager.instance.reportEvent(PhonePcPanelReportEntry.EventType.USER_CLICK_SINK_RADIO);
    }
    @Override public void stop(){
        this.decorated.stop();
        ControlPanelManager.instance.reportEvent(PhonePcPanelReportEntry.EventType.USER_CLICK_RECORD_SCREEN);
    }
    @Override public void setMuted (boolean muted){
        this.decorated.setMuted(muted);
        // Muting and unmuting report different events, chosen by the value passed in.
        ControlPanelManager.instance.reportEvent(muted ? PhonePcPanelReportEntry.EventType.USER_CLICK_MULTI_SCREEN_WINDOW_OPEN :
                        PhonePcPanelReportEntry.EventType.USER_CLICK_MULTI_SCREEN_WINDOW_CLOSE);
    }
    @Override public void hold(){
        this.decorated.hold();
        ControlPanelManager.instance.reportEvent(PhonePcPanelReportEntry.EventType.USER_CLICK_SOURCE_RADIO);
    }
    @Override public void release(){
        this.decorated.release();
        ControlPanelManager.instance.reportEvent(PhonePcPanelReportEntry.EventType.USER_CLICK_DISCONNECT);
    }
    @Override public boolean isActive(){
        return this.decorated.isActive();
    }
    @Override public boolean isConnected(){
        return this.decorated.isConnected();
    }
}
