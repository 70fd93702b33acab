/*
 * Classifies how a prediction item gets its value: stock in-out, formula, summary or period
 * opening, each with a code and a localized name. getEnum turns a stored code into a constant, and
 * the three static predicates group the constants, with formula and summary treated alike. All
 * three compare by identity, so passing the null that a failed getEnum lookup returns makes each
 * of them false.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预测项录入方式
 */
public enum PredictionInputTypeEnum {

    STOCK_IN_OUT("stockinout", "存量收支"),
    FORMULA_TERM("formula", "公式项"),
    SUMMARY_ITEM("summary", "汇总项"),
    PERIOD_BEGIN("periodbegin", "期初");

    private final String value;
    private final String name;

    PredictionInputTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Ids follow declaration order, so PERIOD_BEGIN loads PredictionInputTypeEnum_3.
        return ResManager.loadKDString(name, "PredictionInputTypeEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找，未知编码返回null
     */
    public static PredictionInputTypeEnum getEnum(String value) {
        for (PredictionInputTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 是否存量收支
     */
    public static boolean isStockInOut(PredictionInputTypeEnum type) {
        return type == STOCK_IN_OUT;
    }

    /**
     * 是否期初
     */
    public static boolean isPeriodBegin(PredictionInputTypeEnum type) {
        return type == PERIOD_BEGIN;
    }

    /**
     * 是否公式项或汇总项
     */
    public static boolean isFormulaOrSummaryTerm(PredictionInputTypeEnum type) {
        return type == FORMULA_TERM || type == SUMMARY_ITEM;
    }
}
