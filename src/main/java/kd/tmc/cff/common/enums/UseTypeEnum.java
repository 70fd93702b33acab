/*
 * Enumerates nine purposes of an analysis chart component: four totals, a custom metric and four
 * analyses, each with a code and a localized name. getEnum maps a code to its constant. The is...
 * helpers instead test a raw code string against a single constant's value without resolving it
 * first, so they accept null and return false for it.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析图表组件用途
 */
public enum UseTypeEnum {

    TOTAL_INFLOW("totalInflow", "流入合计"),
    TOTAL_OUTFLOW("totalOutflow", "流出合计"),
    TOTAL_FUNDS("totalFunds", "资金合计"),
    TOTAL_FUNDS_GAPS("totalFundsGaps", "资金缺口"),
    CUSTOM("custom", "自定义指标"),
    FUNDS_DISTRIBUTION("fundsDistribution", "存量资金分布"),
    LIQUIDITY_GAP("liquidityGap", "流动性缺口分析"),
    POSITION("position", "头寸分析"),
    REVENUE("revenue", "收支分析");

    private final String value;
    private final String name;

    UseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Ids follow declaration order, so REVENUE, the ninth constant, reads UseTypeEnum_8.
        return ResManager.loadKDString(name, "UseTypeEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找用途，未知编码返回null
     */
    public static UseTypeEnum getEnum(String value) {
        for (UseTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 是否存量资金分布
     */
    public static boolean isExistFundsDis(String useType) {
        // Writing the call as FUNDS_DISTRIBUTION.value.equals(useType) keeps a null useType from
        // throwing; the other three helpers use the same pattern.
        return FUNDS_DISTRIBUTION.value.equals(useType);
    }

    /**
     * 是否流动性缺口分析
     */
    public static boolean isLiquidityGapAnalyse(String useType) {
        return LIQUIDITY_GAP.value.equals(useType);
    }

    /**
     * 是否头寸分析
     */
    public static boolean isPositionAnalyse(String useType) {
        return POSITION.value.equals(useType);
    }

    /**
     * 是否收支分析
     */
    public static boolean isRevenueAnalyse(String useType) {
        return REVENUE.value.equals(useType);
    }
}
