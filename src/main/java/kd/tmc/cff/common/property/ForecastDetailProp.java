/*
 * Holds a static lookup from four main dimension codes to the fields that store their members on
 * the forecast detail entity; the private constructor leaves the map as the only thing to use.
 */
package kd.tmc.cff.common.property;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.cff.common.enums.CffDimensionEnum;

/**
 * 预测明细实体属性
 */
public class ForecastDetailProp {

    /**
     * 主维度编码 -> 预测明细实体上存放该维度成员的字段
     */
    public static final Map<String, String> HEAD_MAPPING_MAP = new HashMap<>();

    static {
        // Keys come from CffDimensionEnum.getNumber(), so a dimension code outside these four has
        // no entry and get returns null.
        HEAD_MAPPING_MAP.put(CffDimensionEnum.ORG.getNumber(), "org");
        HEAD_MAPPING_MAP.put(CffDimensionEnum.CURRENCY.getNumber(), "currency");
        HEAD_MAPPING_MAP.put(CffDimensionEnum.SUBJECT.getNumber(), "subject");
        HEAD_MAPPING_MAP.put(CffDimensionEnum.PERIOD.getNumber(), "period");
    }

    private ForecastDetailProp() {
    }
}
