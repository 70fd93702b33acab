/*
 * Account dimension member that adds to the base member fields a flow type, marking the account as
 * an inflow or an outflow.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import kd.tmc.cff.common.enums.FlowType;

/**
 * 科目维度成员
 */
public class AccountMember extends DimMember {

    /**
     * 流动类型（流入/流出）
     */
    private FlowType flowType;

    public AccountMember() {
    }

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }
}
