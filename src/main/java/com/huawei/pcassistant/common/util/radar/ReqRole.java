package com.huawei.pcassistant.common.util.radar;

/**
 * 本端角色枚举
 *
 * @className: ReqRole
 */
public enum ReqRole {
    /**
     * 未定角色
     */
    NO_ROLE(0),

    /**
     * GC 角色
     */
    GC(1),

    /**
     * GO 角色
     */
    GO(2);

    /**
     * This is the code reported in the reqRole field. 0 means no role has been decided yet.
     */
    private final int reqRole;

    /**
     * 构造函数
     *
     * @param reqRole 角色
     */
    ReqRole(int reqRole) {
        this.reqRole = reqRole;
    }

    public int getReqRole() {
        return reqRole;
    }
}
