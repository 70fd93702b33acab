/*
 * Collects the filters for querying opening amounts: the system and prediction model ids, opening
 * rule ids, main-dimension filters keyed by dimension number, custom-dimension filters keyed by
 * dimension id, and an effect date. The two maps use different key types, so each dimension must
 * go in the map whose key it matches.
 */
package kd.tmc.cff.business.dto.opening;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 期初金额查询参数
 */
public class OpeningAmountQueryDTO {

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 预测模型id
     */
    private Long predictModelId;

    /**
     * 期初规则id
     */
    private List<Long> ruleIds;

    /**
     * 主维度过滤：维度编码 -> 成员id
     */
    private Map<String, List<Long>> mainDimMap;

    /**
     * 自定义维度过滤：维度id -> 成员id
     */
    private Map<Long, List<Long>> customDimMap;

    /**
     * 生效日期
     */
    private Date effectDate;

    public OpeningAmountQueryDTO() {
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

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public Map<String, List<Long>> getMainDimMap() {
        return mainDimMap;
    }

    /**
     * Maps and their lists are stored by reference, so later edits by the caller change this
     * query.
     */
    public void setMainDimMap(Map<String, List<Long>> mainDimMap) {
        this.mainDimMap = mainDimMap;
    }

    public Map<Long, List<Long>> getCustomDimMap() {
        return customDimMap;
    }

    public void setCustomDimMap(Map<Long, List<Long>> customDimMap) {
        this.customDimMap = customDimMap;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
