/*
 * Carries report data together with what later conversion steps need: the fund plan system, the
 * target amount unit, the prediction period scope and exchange rates keyed by currency member. It
 * is a plain holder with no logic. Every field starts as null, and the getters return the stored
 * references unchanged.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 分析报告：报表数据及其计算、换算所需的上下文
 */
public class AnalyseReportDTO {

    /**
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     * 目标金额单位
     */
    private AmountUnitEnum amountUnitEnum;

    /**
     * 预测期间范围（期间维度成员id）
     */
    private List<Long> predictPeriodScope;

    /**
     * 报表数据
     */
    private List<ReportDataDTO> reportDataList;

    /**
     * 汇率：币别维度成员id -> 折算为报告币别的汇率
     */
    private Map<Object, BigDecimal> exchangeRateMap;

    public AnalyseReportDTO() {
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public AmountUnitEnum getAmountUnitEnum() {
        return amountUnitEnum;
    }

    public void setAmountUnitEnum(AmountUnitEnum amountUnitEnum) {
        this.amountUnitEnum = amountUnitEnum;
    }

    public List<Long> getPredictPeriodScope() {
        return predictPeriodScope;
    }

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }

    public List<ReportDataDTO> getReportDataList() {
        return reportDataList;
    }

    /**
     * The list is stored as given, so this holder and its caller share one list.
     */
    public void setReportDataList(List<ReportDataDTO> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    /**
     * The keys are typed Object, so a lookup only matches when it uses the same boxed type the map
     * was filled with. A Long key does not equal an Integer key of the same number.
     */
    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }
}
