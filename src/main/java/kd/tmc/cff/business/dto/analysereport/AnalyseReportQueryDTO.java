/*
 * Holds the parameters of a forecast analysis query, filled through its setters when JSON is
 * deserialized. The parameters cover the system, model, scheme and organization, the currencies,
 * the exchange-rate table and date, the amount unit, the period scope or a begin period with a
 * count, selected data ids, the cash setting and the prediction record id. Only isPredictionRecord
 * computes anything. It is excluded from JSON, so it never appears in output and is never expected
 * in input. Every field except predictNum is a reference that stays null when the JSON omits it.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 预测分析报表的查询参数（由图表参数中的 queryDTO JSON 反序列化而来）
 */
public class AnalyseReportQueryDTO {

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 预测模型id
     */
    private Long predictModelId;

    /**
     * 预测分析方案id
     */
    private Long analyseSchemeId;

    /**
     * 预测组织（组织维度成员id）
     */
    private Long predictOrgId;

    /**
     * 预测币别（币别维度成员id），为空表示全部
     */
    private List<Long> predictCurrencyId;

    /**
     * 报告币别（币别维度成员id）
     */
    private Long reportCurrencyId;

    /**
     * 汇率表id
     */
    private Long exrateTable;

    /**
     * 汇率日期
     */
    private Date exchangeRateDate;

    /**
     * 金额单位编码
     */
    private String amountUnit;

    /**
     * 预测期间范围（期间维度成员id）
     */
    private List<Long> predictPeriodScope;

    /**
     * 起始期间（期间维度成员id）
     */
    private Long beginPeriodId;

    /**
     * 预测期数
     */
    private int predictNum;

    /**
     * 当前日期
     */
    private Date currentDate;

    /**
     * 选中的预测业务数据id
     */
    private List<Long> predictDataIds;

    /**
     * 现金管理设置id
     */
    private Long cashSettingId;

    /**
     * 预测记录（预测底稿）id
     */
    private Long predictRecordId;

    public AnalyseReportQueryDTO() {
    }

    /**
     * 是否为预测记录（预测底稿）反查
     *
     * @return predictRecordId 不为空且不为 0 时为 true
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isPredictionRecord() {
        // Null and 0 both mean that no record is given. For example, 0 gives false and 42 gives
        // true. The null check runs first, so unboxing for the comparison never meets null.
        return predictRecordId != null && predictRecordId != 0L;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(Long predictModelId) {
        this.predictModelId = predictModelId;
    }

    public Long getAnalyseSchemeId() {
        return analyseSchemeId;
    }

    public void setAnalyseSchemeId(Long analyseSchemeId) {
        this.analyseSchemeId = analyseSchemeId;
    }

    public Long getPredictOrgId() {
        return predictOrgId;
    }

    public void setPredictOrgId(Long predictOrgId) {
        this.predictOrgId = predictOrgId;
    }

    /**
     * A list of currency member ids, stored as given. It can be null, so readers must check before
     * iterating.
     */
    public List<Long> getPredictCurrencyId() {
        return predictCurrencyId;
    }

    public void setPredictCurrencyId(List<Long> predictCurrencyId) {
        this.predictCurrencyId = predictCurrencyId;
    }

    public Long getReportCurrencyId() {
        return reportCurrencyId;
    }

    public void setReportCurrencyId(Long reportCurrencyId) {
        this.reportCurrencyId = reportCurrencyId;
    }

    public Long getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(Long exrateTable) {
        this.exrateTable = exrateTable;
    }

    /**
     * Date is mutable and the reference is kept as given, so later changes to the caller's Date
     * object show through here.
     */
    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Kept as a raw code string, with no check against AmountUnitEnum at this point.
     */
    public String getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(String amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * Nothing here reconciles the period scope with beginPeriodId and predictNum, so both forms
     * can be set at the same time.
     */
    public List<Long> getPredictPeriodScope() {
        return predictPeriodScope;
    }

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }

    public Long getBeginPeriodId() {
        return beginPeriodId;
    }

    public void setBeginPeriodId(Long beginPeriodId) {
        this.beginPeriodId = beginPeriodId;
    }

    /**
     * A primitive int, so a missing value reads as 0 periods rather than null. No range check is
     * made, so negative values are accepted.
     */
    public int getPredictNum() {
        return predictNum;
    }

    public void setPredictNum(int predictNum) {
        this.predictNum = predictNum;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * The list is stored as given and may be null or empty.
     */
    public List<Long> getPredictDataIds() {
        return predictDataIds;
    }

    public void setPredictDataIds(List<Long> predictDataIds) {
        this.predictDataIds = predictDataIds;
    }

    public Long getCashSettingId() {
        return cashSettingId;
    }

    public void setCashSettingId(Long cashSettingId) {
        this.cashSettingId = cashSettingId;
    }

    public Long getPredictRecordId() {
        return predictRecordId;
    }

    public void setPredictRecordId(Long predictRecordId) {
        this.predictRecordId = predictRecordId;
    }
}
