/*
 * Maps integer business codes to enum constants: valueOf(int) compares against each constant's
 * code and falls back to DEFAULT.
 */
package com.huawei.pcassistant.adapter.continuity;

public enum BusinessType  {
  DEFAULT(0),
  VIDEO(1),
  READER(2),
  WEB(3);

  private int type;

  /**
   * Overloads Enum.valueOf(String) by code; unmatched codes, such as 9 or -1, both return DEFAULT,
   * the same as 0.
   */
  public static BusinessType valueOf(int type) {
    if (type == VIDEO.getType()) {
      return VIDEO;
    } else if (type == READER.getType()) {
      return READER;
    } else if (type == WEB.getType()) {
      return WEB;
    } else {
      return DEFAULT;
    }
  }

  BusinessType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
