/*
 * Maps the flow codes "1" and "2" to two constants whose names are localized through ResManager;
 * getByNumber turns a stored code back into its constant.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目流向类型
 */
public enum FlowType {

    IN("1", "流入"),
    OUT("2", "流出");

    private final String number;
    private final String name;

    FlowType(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource id is built from the ordinal, so reordering the constants changes which
        // translation each name loads.
        return ResManager.loadKDString(name, "FlowType_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找流向，未知编码返回null
     */
    public static FlowType getByNumber(String number) {
        for (FlowType type : values()) {
            // The comparison runs as type.number.equals(number), so a null argument returns null
            // instead of throwing.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
