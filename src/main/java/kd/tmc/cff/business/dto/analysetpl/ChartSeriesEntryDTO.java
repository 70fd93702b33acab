/*
 * One series of a chart: an index item code, plus its data setting as unparsed JSON text for
 * ChartSeriesEntryDimInfoDTO.
 */
package kd.tmc.cff.business.dto.analysetpl;

/**
 * 图表系列
 */
public class ChartSeriesEntryDTO {

    /**
     * 指标项编码（IndexItemEnum）
     */
    private String indexItems;

    /**
     * 数据设置 JSON（ChartSeriesEntryDimInfoDTO）
     */
    private String dataSetting;

    public ChartSeriesEntryDTO() {
    }

    public String getIndexItems() {
        return indexItems;
    }

    public void setIndexItems(String indexItems) {
        this.indexItems = indexItems;
    }

    /**
     * Returned as text, so callers must parse it before use. Null means no setting was given.
     */
    public String getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(String dataSetting) {
        this.dataSetting = dataSetting;
    }
}
