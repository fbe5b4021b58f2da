/*
 * Predicate used by both tables' getStageId to pick the StageFormEnum entry whose stage and status
 * equal the stored pair.
 */
package com.huawei.pcassistant.common.util.radar;

import java.util.function.Predicate;

/**
 * 按阶段码与状态码过滤阶段枚举的过滤器类
 *
 * @className: StageFormFilter
 */
public final class StageFormFilter implements Predicate {
    public final int stage;

    public final int status;

    public final int tableType;

    public StageFormFilter(int stage, int status, int tableType) {
        this.tableType = tableType;
        this.stage = stage;
        this.status = status;
    }

    @Override
    public final boolean test(Object obj) {
        // Type 0 reads entries as the connection enum and any other value as the security enum, so
        // tableType must match the enum being streamed or the cast fails.
        switch (tableType) {
            case 0:
                ConnectCommonTable.StageFormEnum connectTableStage = (ConnectCommonTable.StageFormEnum) obj;
                return ConnectCommonTable.StageFormEnum.getStage(connectTableStage) == stage &&
                    ConnectCommonTable.StageFormEnum.getStatus(connectTableStage) == status;
            default:
                SecurityCommonTable.StageFormEnum securityTableStage = (SecurityCommonTable.StageFormEnum) obj;
                return SecurityCommonTable.StageFormEnum.getStage(securityTableStage) == stage &&
                    SecurityCommonTable.StageFormEnum.getStatus(securityTableStage) == status;
        }
    }
}
