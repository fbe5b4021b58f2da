/*
 * Matches a radar stage enum constant against a fixed stage and status, picking the PC-pad or
 * phone-pad enum by stageKind and comparing through that enum's static getStage and getStatus.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.function.Predicate;

public final class StageFormPredicate implements Predicate {
  public final int form;
  public final int stage;
  public final int stageKind;

  @Override
  public final boolean test(Object o) {
    boolean equal;
    // stageKind 0 matches PC-pad stages, any other value phone-pad stages
    switch (stageKind) {
      case 0:
        // The cast throws ClassCastException if o is not the enum type that stageKind selects.
        PcPadRadarTable.StageFormEnum pcPadForm = (PcPadRadarTable.StageFormEnum) o;
        equal =
            PcPadRadarTable.StageFormEnum.getStage(pcPadForm) == stage
                && PcPadRadarTable.StageFormEnum.getStatus(pcPadForm) == form;
        break;

      default:
        PhonePadRadarTable.StageFormEnum phonePadForm = (PhonePadRadarTable.StageFormEnum) o;
        equal =
            PhonePadRadarTable.StageFormEnum.getStage(phonePadForm) == stage
                && PhonePadRadarTable.StageFormEnum.getStatus(phonePadForm) == form;
        break;
    }
    return equal;
  }

  /**
   * The first argument is stored in stage and the second in form, and test compares form with
   * getStatus.
   */
  public StageFormPredicate(int forms, int stages, int kind) {
    stageKind = kind;
    stage = forms;
    form = stages;
  }
}
