/*
 * Amount display units, each with a stored code, a localized name and a BigDecimal multiplier. get
 * maps a stored code back to its constant.
 */
package kd.tmc.cff.common.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额单位
 */
public enum AmountUnitEnum {

    ONE("one", "元", 1),
    THOUSAND("thousand", "千元", 1000),
    TEN_THOUSAND("tenthousand", "万元", 10000),
    MILLION("million", "百万元", 1000000),
    HUNDRED_MILLION("hundredmillion", "亿元", 100000000);

    private final String value;
    private final String name;
    private final BigDecimal unit;

    /**
     * BigDecimal.valueOf(long) gives a multiplier with scale zero, for example 10000 for
     * TEN_THOUSAND.
     */
    AmountUnitEnum(String value, String name, long unit) {
        this.value = value;
        this.name = name;
        this.unit = BigDecimal.valueOf(unit);
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the constant's ordinal (THOUSAND uses
        // "AmountUnitEnum_1"), so reordering the constants changes which translation each one
        // gets. The name field is the default text.
        return ResManager.loadKDString(name, "AmountUnitEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 单位倍数
     */
    public BigDecimal getUnit() {
        return unit;
    }

    /**
     * 按编码查找单位，null或未知编码返回null
     */
    public static AmountUnitEnum get(String code) {
        // The match is exact and case-sensitive, and a null code finds nothing and returns null.
        for (AmountUnitEnum unitEnum : values()) {
            if (unitEnum.value.equals(code)) {
                return unitEnum;
            }
        }
        return null;
    }
}
