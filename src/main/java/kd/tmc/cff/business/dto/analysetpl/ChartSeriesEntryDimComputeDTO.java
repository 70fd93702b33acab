/*
 * Names one multi-dimensional compute item and lists the dimension and member pairs that define
 * it.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;

/**
 * 多维计算项：计算标识及其维度组合
 */
public class ChartSeriesEntryDimComputeDTO {

    /**
     * 计算标识
     */
    private String computeName;

    /**
     * 维度组合
     */
    private List<ChartSeriesEntryDimCombinaDTO> dimCombinaList;

    public ChartSeriesEntryDimComputeDTO() {
    }

    public String getComputeName() {
        return computeName;
    }

    public void setComputeName(String computeName) {
        this.computeName = computeName;
    }

    /**
     * The list is stored as given and may be null. It keeps the input order, and nothing here
     * stops the same dimension from appearing twice.
     */
    public List<ChartSeriesEntryDimCombinaDTO> getDimCombinaList() {
        return dimCombinaList;
    }

    public void setDimCombinaList(List<ChartSeriesEntryDimCombinaDTO> dimCombinaList) {
        this.dimCombinaList = dimCombinaList;
    }
}
