/*
 * Lists the report table ids. Each table's getFormId returns one, and setStageResult scales it by
 * 1000 before adding a stage id, so 20701 becomes 20701000 plus that id.
 */
package com.huawei.pcassistant.common.util.radar;

/**
 * 业务表ID枚举
 *
 * @className: FormId
 */
public enum FormId {
    /**
     * 连接模块通用业务表ID
     */
    CONNECT_COMMON_TABLE_ID(20700),

    /**
     * 安全模块通用业务表ID
     */
    SECURITY_COMMON_TABLE_ID(20701),

    /**
     * PC与手机连接业务表ID
     */
    PC_PHONE_TABLE_ID(20702),

    /**
     * 手机与平板连接业务表ID
     */
    PHONE_PAD_TABLE_ID(20703),

    /**
     * PC与平板连接业务表ID
     */
    PC_PAD_TABLE_ID(20704);

    /**
     * 构造函数
     *
     * @param formId ID值
     */
    FormId(int formId) {
        this.formId = formId;
    }

    private final int formId;

    public int getFormId() {
        return formId;
    }
}
