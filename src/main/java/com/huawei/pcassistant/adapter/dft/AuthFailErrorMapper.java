/*
 * Maps authentication failures to the fixed message key deviceManagerAuthFail and returns the
 * second code argument unchanged, ignoring the first.
 */
package com.huawei.pcassistant.adapter.dft;

/*
 * Handoff-failed-error-mapper
 */
public final class AuthFailErrorMapper extends FailInfoTable {
  @Override
  public final String getFailMessage(int mode) { return "deviceManagerAuthFail"; }

  @Override
  public final int getFailCode(int mode, int mode2) { return mode2; }
}
