/*
 * Collects the filters for querying prediction data: the system and prediction model ids,
 * main-dimension filters keyed by dimension number, custom-dimension filters keyed by dimension
 * id, start and end dates, and a source bill identifier. It mirrors OpeningAmountQueryDTO but
 * takes a date range instead of a single effect date and adds the source bill. No field has a
 * default, so any filter left unset is null.
 */
package kd.tmc.cff.business.dto.predict;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 预测数据查询参数
 */
public class PredictDataQueryDTO {

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 预测模型id
     */
    private Long predictModelId;

    /**
     * 主维度过滤：维度编码 -> 成员id
     */
    private Map<String, List<Long>> mainDimMap;

    /**
     * 自定义维度过滤：维度id -> 成员id
     */
    private Map<Long, List<Long>> customDimMap;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 来源单据标识
     */
    private String sourceBill;

    public PredictDataQueryDTO() {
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

    public Map<String, List<Long>> getMainDimMap() {
        return mainDimMap;
    }

    public void setMainDimMap(Map<String, List<Long>> mainDimMap) {
        this.mainDimMap = mainDimMap;
    }

    public Map<Long, List<Long>> getCustomDimMap() {
        return customDimMap;
    }

    public void setCustomDimMap(Map<Long, List<Long>> customDimMap) {
        this.customDimMap = customDimMap;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Dates are stored by reference, not copied.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }
}
