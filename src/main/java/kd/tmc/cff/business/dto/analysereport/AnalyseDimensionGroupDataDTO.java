/*
 * Adds up amounts per dimension combination for one data source. A HashMap is keyed by
 * DimensionInfoBean, so whether two combinations sum together depends on that class's equals and
 * hashCode.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 按维度组合汇总的一组数据，dataType 为数据来源的单据标识（如 cff_inoutcollect）
 */
public class AnalyseDimensionGroupDataDTO {

    /**
     * 数据类型（数据来源标识）
     */
    private String dataType;

    /**
     * 维度组合 -> 金额
     */
    private Map<DimensionInfoBean, BigDecimal> dataMap = new HashMap<>(16);

    public AnalyseDimensionGroupDataDTO() {
    }

    public AnalyseDimensionGroupDataDTO(String dataType) {
        this.dataType = dataType;
    }

    /**
     * 按维度组合累加金额，空金额按 0 处理
     *
     * @param dimensionInfoBean 维度组合
     * @param amount            金额
     */
    public void putAndMergeData(DimensionInfoBean dimensionInfoBean, BigDecimal amount) {
        // A null amount still records the key with zero, so the combination shows up in dataMap.
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        // merge adds the new amount to any existing total. Putting 10 and then 5 under the same
        // key leaves 15.
        dataMap.merge(dimensionInfoBean, value, BigDecimal::add);
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the map itself, so a caller who writes to it directly skips the null-to-zero rule
     * above.
     */
    public Map<DimensionInfoBean, BigDecimal> getDataMap() {
        return dataMap;
    }
}
