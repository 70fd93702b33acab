/*
 * Describes a business metric in a large-board scheme: its id, name, use-type code, a display
 * flag, a cash-floor flag, the main dimension codes and a data setting. A series entry stores its
 * data setting as JSON text, but this class holds it as a parsed ChartSeriesEntryDimInfoDTO.
 */
package kd.tmc.cff.business.dto.analysetpl;

/**
 * 大屏方案中的业务指标
 */
public class AnalyseTplChartMetricDTO {

    /**
     * 指标id
     */
    private Long id;

    /**
     * 指标名称
     */
    private String name;

    /**
     * 用途类型编码（UseTypeEnum）
     */
    private String useType;

    /**
     * 是否按百分比显示
     */
    private boolean showPercent;

    /**
     * 是否考虑资金底线
     */
    private boolean considerCashFlow;

    /**
     * 主维度编码，逗号分隔
     */
    private String mainDim;

    /**
     * 数据设置
     */
    private ChartSeriesEntryDimInfoDTO dataSetting;

    public AnalyseTplChartMetricDTO() {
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
     * A primitive flag, so it is false whenever the input leaves it out.
     */
    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    /**
     * Also primitive, so it defaults to false when absent.
     */
    public boolean isConsiderCashFlow() {
        return considerCashFlow;
    }

    public void setConsiderCashFlow(boolean considerCashFlow) {
        this.considerCashFlow = considerCashFlow;
    }

    /**
     * Several codes are kept in one comma-separated string, which is not split here.
     */
    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    /**
     * The parsed object is held directly and stays null until it is set.
     */
    public ChartSeriesEntryDimInfoDTO getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(ChartSeriesEntryDimInfoDTO dataSetting) {
        this.dataSetting = dataSetting;
    }
}
