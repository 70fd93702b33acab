/*
 * Describes a combination chart in a large-board scheme: its id, name, use-type code, its y-axis
 * series, and the y-axis series dimension codes as one comma-separated string. The four y-axis
 * accessors carry explicit JSON names so that they bind to the keys yAxisSeriesEntries and
 * yAxisSeriesDim.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 大屏方案中的组合图表
 */
public class AnalyseTplChartCombinaDTO {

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
     * Y轴系列
     */
    private List<ChartSeriesEntryDTO> yAxisSeriesEntries;

    /**
     * Y轴系列维度编码，逗号分隔
     */
    private String yAxisSeriesDim;

    public AnalyseTplChartCombinaDTO() {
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

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    /**
     * The explicit name fixes the JSON key as yAxisSeriesEntries, however the getter name would
     * otherwise be mapped. The getter and setter must keep the same name so that reading and
     * writing agree.
     */
    @JSONField(name = "yAxisSeriesEntries")
    public List<ChartSeriesEntryDTO> getYAxisSeriesEntries() {
        return yAxisSeriesEntries;
    }

    @JSONField(name = "yAxisSeriesEntries")
    public void setYAxisSeriesEntries(List<ChartSeriesEntryDTO> yAxisSeriesEntries) {
        this.yAxisSeriesEntries = yAxisSeriesEntries;
    }

    /**
     * The same naming rule applies here. The value stays a single comma-separated string and is
     * not split in this class.
     */
    @JSONField(name = "yAxisSeriesDim")
    public String getYAxisSeriesDim() {
        return yAxisSeriesDim;
    }

    @JSONField(name = "yAxisSeriesDim")
    public void setYAxisSeriesDim(String yAxisSeriesDim) {
        this.yAxisSeriesDim = yAxisSeriesDim;
    }
}
