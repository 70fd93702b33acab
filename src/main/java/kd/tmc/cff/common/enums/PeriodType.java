/*
 * Enumerates eight period granularities from year down to day, each with a lowercase code and a
 * localized name; getEnum maps a stored code back to its constant.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期间类型
 */
public enum PeriodType {

    YEAR("year", "年"),
    HALF_YEAR("halfyear", "半年"),
    QUARTER("quarter", "季"),
    MONTH("month", "月"),
    TEN_DAYS("tendays", "旬"),
    MONTH_WEEK("monthweek", "月周"),
    YEAR_WEEK("yearweek", "年周"),
    DAY("day", "日");

    private final String value;
    private final String name;

    PeriodType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // MONTH sits at ordinal 3 and loads PeriodType_3, so adding a granularity in the middle
        // would renumber the ids after it.
        return ResManager.loadKDString(name, "PeriodType_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找期间类型，未知编码返回null
     */
    public static PeriodType getEnum(String value) {
        for (PeriodType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
