/*
 * Keeps a TriggerDispatcher fetched through getInstance when constructed; the nested
 * InstanceHolder creates one shared ConfigHolder the first time that nested class is accessed.
 */
package com.huawei.pcassistant.adapter.dft;

import app.trigger2.TriggerDispatcher;

public final class ConfigHolder {
  public TriggerDispatcher radarConfig;

  public static final class InstanceHolder {
    public static final ConfigHolder INSTANCE = new ConfigHolder();
  }

  public ConfigHolder() {
    radarConfig = TriggerDispatcher.getInstance();
  }
}
