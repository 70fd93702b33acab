/*
 * Bundles the context used to evaluate a dimension expression for one period. It holds the system,
 * the query parameters, the chart series data setting, the formula and summary items by subject
 * id, two subject id sets, the line chart setting, exchange rates, and the optional large-model
 * session results. periodMember names the period being computed, and lastPeriodBeginAmount carries
 * the balance from the previous period. Because of that carry, the order in which periods are
 * evaluated matters. The class only holds state and performs no calculation.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartLineDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;

/**
 * 按期间执行维度表达式时的上下文；lastPeriodBeginAmount 在各期间之间传递滚动余额
 */
public class AnalyseReportDimExpressExecuteDTO {

    /**
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     * 查询参数
     */
    private AnalyseReportQueryDTO queryDTO;

    /**
     * 图表系列的数据设置
     */
    private ChartSeriesEntryDimInfoDTO dataSetting;

    /**
     * 公式项/汇总项：科目id -> 预测项
     */
    private Map<Long, PredictionModelDTO.PredictionItem> formulaMap;

    /**
     * 存量收支科目id
     */
    private Set<Long> predictSubjectIds;

    /**
     * 期初科目id
     */
    private Set<Long> predictPeriodIds;

    /**
     * 图表折线设置
     */
    private AnalyseTplChartLineDTO tplChartLineDTO;

    /**
     * 汇率：币别维度成员id -> 汇率
     */
    private Map<Object, BigDecimal> exchangeRate;

    /**
     * 是否大模型会话
     */
    private boolean gptOpen;

    /**
     * 大模型会话返回的原始结果
     */
    private String gptResult;

    /**
     * 大模型会话返回的试算报表数据
     */
    private List<GPTReportDataDTO> gptReportDataDTOList;

    /**
     * 当前计算的期间
     */
    private PeriodMember periodMember;

    /**
     * 上一期间结转的余额
     */
    private BigDecimal lastPeriodBeginAmount;

    public AnalyseReportDimExpressExecuteDTO() {
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public AnalyseReportQueryDTO getQueryDTO() {
        return queryDTO;
    }

    public void setQueryDTO(AnalyseReportQueryDTO queryDTO) {
        this.queryDTO = queryDTO;
    }

    public ChartSeriesEntryDimInfoDTO getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(ChartSeriesEntryDimInfoDTO dataSetting) {
        this.dataSetting = dataSetting;
    }

    /**
     * This map has the same shape as the result of PredictionModelDTO.getFormulaMap: each subject
     * id points to the first formula or summary item for it.
     */
    public Map<Long, PredictionModelDTO.PredictionItem> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<Long, PredictionModelDTO.PredictionItem> formulaMap) {
        this.formulaMap = formulaMap;
    }

    public Set<Long> getPredictSubjectIds() {
        return predictSubjectIds;
    }

    public void setPredictSubjectIds(Set<Long> predictSubjectIds) {
        this.predictSubjectIds = predictSubjectIds;
    }

    public Set<Long> getPredictPeriodIds() {
        return predictPeriodIds;
    }

    public void setPredictPeriodIds(Set<Long> predictPeriodIds) {
        this.predictPeriodIds = predictPeriodIds;
    }

    public AnalyseTplChartLineDTO getTplChartLineDTO() {
        return tplChartLineDTO;
    }

    public void setTplChartLineDTO(AnalyseTplChartLineDTO tplChartLineDTO) {
        this.tplChartLineDTO = tplChartLineDTO;
    }

    /**
     * The keys are typed Object, as in AnalyseReportDTO's rate map, so lookups must use the same
     * boxed type that filled the map.
     */
    public Map<Object, BigDecimal> getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Map<Object, BigDecimal> exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * gptOpen is a primitive boolean, so it is false by default and a new context is not a
     * large-model session until it is set.
     */
    public boolean isGptOpen() {
        return gptOpen;
    }

    public void setGptOpen(boolean gptOpen) {
        this.gptOpen = gptOpen;
    }

    public String getGptResult() {
        return gptResult;
    }

    public void setGptResult(String gptResult) {
        this.gptResult = gptResult;
    }

    /**
     * This list stays null until it is set, and nothing here ties it to gptOpen, so readers should
     * check both.
     */
    public List<GPTReportDataDTO> getGptReportDataDTOList() {
        return gptReportDataDTOList;
    }

    public void setGptReportDataDTOList(List<GPTReportDataDTO> gptReportDataDTOList) {
        this.gptReportDataDTOList = gptReportDataDTOList;
    }

    /**
     * Update this together with lastPeriodBeginAmount for each period. Otherwise the carried
     * balance belongs to a different period than the one named here.
     */
    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public void setPeriodMember(PeriodMember periodMember) {
        this.periodMember = periodMember;
    }

    /**
     * Null until a balance is first set, so the first period evaluated must handle a null carry.
     */
    public BigDecimal getLastPeriodBeginAmount() {
        return lastPeriodBeginAmount;
    }

    /**
     * Replaces the value rather than adding to it. Setting 100 after 80 leaves 100.
     */
    public void setLastPeriodBeginAmount(BigDecimal lastPeriodBeginAmount) {
        this.lastPeriodBeginAmount = lastPeriodBeginAmount;
    }
}
