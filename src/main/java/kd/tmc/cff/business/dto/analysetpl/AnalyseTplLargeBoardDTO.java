/*
 * Holds a whole large-board scheme: its id and name plus three lists, one each of metrics,
 * combination charts and line charts. It has no logic. Each list stays null until it is set, so
 * callers iterating them must check for null.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;

/**
 * 预测分析大屏方案
 */
public class AnalyseTplLargeBoardDTO {

    /**
     * 方案id
     */
    private Long id;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 业务指标
     */
    private List<AnalyseTplChartMetricDTO> dataMetrics;

    /**
     * 组合图表
     */
    private List<AnalyseTplChartCombinaDTO> chartCombinaDTO;

    /**
     * 折线图表
     */
    private List<AnalyseTplChartLineDTO> chartLineDTO;

    public AnalyseTplLargeBoardDTO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each element is one metric with its own parsed data setting.
     */
    public List<AnalyseTplChartMetricDTO> getDataMetrics() {
        return dataMetrics;
    }

    public void setDataMetrics(List<AnalyseTplChartMetricDTO> dataMetrics) {
        this.dataMetrics = dataMetrics;
    }

    /**
     * Each element is one combination chart with its own y-axis series, kept in the order given.
     */
    public List<AnalyseTplChartCombinaDTO> getChartCombinaDTO() {
        return chartCombinaDTO;
    }

    public void setChartCombinaDTO(List<AnalyseTplChartCombinaDTO> chartCombinaDTO) {
        this.chartCombinaDTO = chartCombinaDTO;
    }

    /**
     * Each element is one line chart, kept in the order given.
     */
    public List<AnalyseTplChartLineDTO> getChartLineDTO() {
        return chartLineDTO;
    }

    public void setChartLineDTO(List<AnalyseTplChartLineDTO> chartLineDTO) {
        this.chartLineDTO = chartLineDTO;
    }
}
