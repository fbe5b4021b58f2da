/*
 * Creates a radar table that runs the base class init and then presets bizScene to 1.
 */
package com.huawei.pcassistant.adapter.dft;

import com.huawei.pcassistant.common.util.radar.RadarTableBase;

/**
 * PCAssistant 雷达表
 */
public class DftRadarTable extends RadarTableBase {
    /**
     * PcAssistant 雷达表创建
     */
    public DftRadarTable() {
        init();
        putValue("bizScene", 1);
    }
}
