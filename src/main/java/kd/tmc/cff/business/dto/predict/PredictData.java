/*
 * Holds one predicted amount in yuan with its dimension combination, given as Dimension objects
 * matched by position with their values, plus the ids of the business records it came from. Unlike
 * HistoryDetailData it stores whole Dimension objects rather than ids. The lists are kept as
 * given, so keeping them the same length is up to the caller.
 */
package kd.tmc.cff.business.dto.predict;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.cff.business.dto.dimesion.Dimension;

/**
 * 预测数据：维度与维度值按位置对应，及其预测金额（单位：元）
 */
public class PredictData {

    /**
     * 预测数据id
     */
    private Long id;

    /**
     * 维度
     */
    private List<Dimension> dimensionList;

    /**
     * 维度值（成员id，或期间维度的日期），与 dimensionList 按位置对应
     */
    private List<Object> dimensionValueList;

    /**
     * 预测金额
     */
    private BigDecimal predictAmt;

    /**
     * 来源业务数据id
     */
    private List<Long> sourceIdList;

    public PredictData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<Object> getDimensionValueList() {
        return dimensionValueList;
    }

    public void setDimensionValueList(List<Object> dimensionValueList) {
        this.dimensionValueList = dimensionValueList;
    }

    public BigDecimal getPredictAmt() {
        return predictAmt;
    }

    public void setPredictAmt(BigDecimal predictAmt) {
        this.predictAmt = predictAmt;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
