/*
 * Forecasting dimension kinds with codes and localized names. getDimsionByNumber maps an
 * unrecognised code that is not blank to CUSTOM, whereas DimensionType returns null for unknown
 * codes.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金流预测维度枚举（编码与 DimensionType 一致）
 */
public enum CffDimensionEnum {

    ORG("org", "组织"),
    CURRENCY("currency", "币别"),
    SUBJECT("subject", "科目"),
    PERIOD("period", "期间"),
    SETLTMENT("settlement", "结算方式"),
    COMPANY("company", "往来单位"),
    CUSTOM("custom", "自定义维度");

    private final String number;
    private final String name;

    CffDimensionEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key comes from the ordinal, so constant order must stay fixed for
        // translations to match.
        return ResManager.loadKDString(name, "CffDimensionEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按维度编码查找：空编码返回null；预置编码返回对应枚举；其他编码为自定义维度，返回CUSTOM
     */
    public static CffDimensionEnum getDimsionByNumber(String number) {
        // Null and whitespace-only codes both return null.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        for (CffDimensionEnum dim : values()) {
            if (dim.number.equals(number)) {
                return dim;
            }
        }
        // Any other code, for example "project", is treated as a custom dimension.
        return CUSTOM;
    }
}
