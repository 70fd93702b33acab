/*
 * Inflow and outflow, with codes "1" and "2" and localized names whose resource keys come from the
 * ordinal, so the constant order must stay fixed.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流入/流出（取值与 FlowType 编码一致）
 */
public enum FlowEnum {

    INFLOW("1", "流入"),
    OUTFLOW("2", "流出");

    private final String value;
    private final String name;

    FlowEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FlowEnum_" + ordinal(), "tmc-cff-common");
    }
}
