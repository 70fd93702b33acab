/*
 * System dimension types with codes and localized names. The services use these constants with
 * getMainDimensionByDimType to pick a system's main dimension. getDimsionByNumber matches codes
 * exactly and returns null for unknown codes and for null.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 体系维度类型
 */
public enum DimensionType {

    ORG("org", "组织"),
    CURRENCY("currency", "币别"),
    SUBJECTS("subject", "科目"),
    PERIOD("period", "期间"),
    SETTLEMENT("settlement", "结算方式"),
    COMPANY("company", "往来单位"),
    CUSTOM("custom", "自定义维度");

    private final String number;
    private final String name;

    DimensionType(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key comes from the ordinal, so constant order must stay fixed for
        // translations to match.
        return ResManager.loadKDString(name, "DimensionType_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找维度类型，未知编码返回null
     */
    public static DimensionType getDimsionByNumber(String number) {
        // A null number compares unequal to every code and returns null.
        for (DimensionType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 是否期间维
     */
    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    /**
     * 是否科目维
     */
    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }
}
