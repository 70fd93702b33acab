/*
 * Holds the data setting of a chart series: an expression string, a flag for multi-dimension
 * computation, and the compute items the expression refers to when that flag is set. It has only
 * getters and setters, and nothing in it is validated.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;

/**
 * 图表系列的数据设置：表达式及多维计算项
 */
public class ChartSeriesEntryDimInfoDTO {

    /**
     * 表达式（单维时变量为 [科目id]，多维时为 [计算标识]）
     */
    private String express;

    /**
     * 是否多维/跨维度计算
     */
    private boolean multiDimCompute;

    /**
     * 多维计算项
     */
    private List<ChartSeriesEntryDimComputeDTO> dimComputeInfo;

    public ChartSeriesEntryDimInfoDTO() {
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public boolean isMultiDimCompute() {
        return multiDimCompute;
    }

    public void setMultiDimCompute(boolean multiDimCompute) {
        this.multiDimCompute = multiDimCompute;
    }

    public List<ChartSeriesEntryDimComputeDTO> getDimComputeInfo() {
        return dimComputeInfo;
    }

    /**
     * Stores the caller's list reference as is, so null is accepted and later edits to that list
     * show here.
     */
    public void setDimComputeInfo(List<ChartSeriesEntryDimComputeDTO> dimComputeInfo) {
        this.dimComputeInfo = dimComputeInfo;
    }
}
