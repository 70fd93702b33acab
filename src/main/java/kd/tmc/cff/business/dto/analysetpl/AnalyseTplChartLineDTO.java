/*
 * Describes a line chart in a large-board scheme: its id, name, use-type code, its series entries,
 * and the left-series dimension codes as one comma-separated string. It holds data only.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;

/**
 * 大屏方案中的折线图表
 */
public class AnalyseTplChartLineDTO {

    /**
     * 图表id
     */
    private Long id;

    /**
     * 图表名称
     */
    private String name;

    /**
     * 用途类型编码（UseTypeEnum）
     */
    private String useType;

    /**
     * 图表系列
     */
    private List<ChartSeriesEntryDTO> seriesEntries;

    /**
     * 左侧系列维度编码，逗号分隔
     */
    private String leftSeriesDim;

    public AnalyseTplChartLineDTO() {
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
     * A raw code string, not checked against UseTypeEnum here.
     */
    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    /**
     * Each entry keeps its data setting as JSON text, so reading a series' dimensions takes one
     * more parse.
     */
    public List<ChartSeriesEntryDTO> getSeriesEntries() {
        return seriesEntries;
    }

    public void setSeriesEntries(List<ChartSeriesEntryDTO> seriesEntries) {
        this.seriesEntries = seriesEntries;
    }

    /**
     * The codes stay in one string, and any splitting on commas is left to the reader. Null means
     * none were set.
     */
    public String getLeftSeriesDim() {
        return leftSeriesDim;
    }

    public void setLeftSeriesDim(String leftSeriesDim) {
        this.leftSeriesDim = leftSeriesDim;
    }
}
