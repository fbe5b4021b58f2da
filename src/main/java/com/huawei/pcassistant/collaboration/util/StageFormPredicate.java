/*
 * Predicate that accepts a PcPhoneTable.StageFormEnum only when both its stage and its status
 * equal the stage and form passed to the constructor.
 */
package com.huawei.pcassistant.collaboration.util;

import java.util.function.Predicate;

public final class StageFormPredicate implements Predicate<PcPhoneTable.StageFormEnum> {
    public final int stage;
    public final int form;
    public StageFormPredicate(int stage, int form) {
        this.stage = stage;
        this.form = form;
    }
    @Override
    public final boolean test(PcPhoneTable.StageFormEnum sf) {
        // Both values must match; for example, stage 2 with form 1 rejects an entry with stage 2
        // and status 0.
        return PcPhoneTable.StageFormEnum.getStage(sf) == stage && PcPhoneTable.StageFormEnum.getStatus(sf) == form;
    }
}
