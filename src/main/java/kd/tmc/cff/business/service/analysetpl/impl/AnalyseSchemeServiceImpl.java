/*
 * Builds a large-board DTO for an analysis scheme by reading cff_analyse_scheme and, for each
 * chart entry, the referenced cff_chart_components record from cache. Components are sorted into
 * three lists by charttype: metric cards, combination charts and line charts. Components of any
 * other type are left out. Combination and line components share getSeriesEntries for their series
 * rows, and each list keeps the order of the scheme's chart entries.
 */
package kd.tmc.cff.business.service.analysetpl.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartLineDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.utils.CffSerializeUtil;

/**
 * 预测分析方案服务：方案(cff_analyse_scheme)的图表分录及图表组件(cff_chart_components)
 */
public class AnalyseSchemeServiceImpl {

    /**
     * 按方案id加载分析大屏：指标卡(charttype=metric)按分录顺序放入 dataMetrics，
     * 组合图(combination)与折线图(line)带其系列分录；方案不存在时返回null
     */
    public AnalyseTplLargeBoardDTO loadLargeBoardAnalyseSchemeByNumber(Long schemeId) {
        // A null id returns null before any query is made.
        if (schemeId == null) {
            return null;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cff_analyse_scheme",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null) {
            return null;
        }
        List<AnalyseTplChartMetricDTO> dataMetrics = new ArrayList<>();
        List<AnalyseTplChartCombinaDTO> combinaList = new ArrayList<>();
        List<AnalyseTplChartLineDTO> lineList = new ArrayList<>();
        for (DynamicObject chartEntry : scheme.getDynamicObjectCollection("chart_entry")) {
            DynamicObject componentRef = chartEntry.getDynamicObject("chart_component");
            // An entry with no component reference, or whose component is not found, is skipped,
            // so one missing component does not fail the whole board.
            DynamicObject component = componentRef == null ? null : BusinessDataServiceHelper.loadSingleFromCache(
                    "cff_chart_components", new QFilter[]{new QFilter("id", "=", componentRef.getPkValue())});
            if (component == null) {
                continue;
            }
            // Chart types are compared exactly. Any other value, including null, puts the
            // component in none of the three lists.
            String chartType = component.getString("charttype");
            if ("metric".equals(chartType)) {
                AnalyseTplChartMetricDTO metricDTO = new AnalyseTplChartMetricDTO();
                metricDTO.setId(component.getLong("id"));
                metricDTO.setName(component.getString("name"));
                metricDTO.setUseType(component.getString("usetype"));
                metricDTO.setShowPercent(component.getBoolean("showpercent"));
                metricDTO.setConsiderCashFlow(component.getBoolean("considercashflow"));
                metricDTO.setMainDim(component.getString("maindim"));
                // A metric card's datasetting_tag is deserialized into a DTO here, whereas series
                // entries keep the raw JSON string.
                metricDTO.setDataSetting(CffSerializeUtil.deserializeJson(component.getString("datasetting_tag"),
                        ChartSeriesEntryDimInfoDTO.class));
                dataMetrics.add(metricDTO);
            } else if ("combination".equals(chartType)) {
                AnalyseTplChartCombinaDTO combinaDTO = new AnalyseTplChartCombinaDTO();
                combinaDTO.setId(component.getLong("id"));
                combinaDTO.setName(component.getString("name"));
                combinaDTO.setUseType(component.getString("usetype"));
                combinaDTO.setYAxisSeriesEntries(getSeriesEntries(component));
                // The same seriesdim field fills the Y-axis series dimension of a combination
                // chart and the left series dimension of a line chart.
                combinaDTO.setYAxisSeriesDim(component.getString("seriesdim"));
                combinaList.add(combinaDTO);
            } else if ("line".equals(chartType)) {
                AnalyseTplChartLineDTO lineDTO = new AnalyseTplChartLineDTO();
                lineDTO.setId(component.getLong("id"));
                lineDTO.setName(component.getString("name"));
                lineDTO.setUseType(component.getString("usetype"));
                lineDTO.setSeriesEntries(getSeriesEntries(component));
                lineDTO.setLeftSeriesDim(component.getString("seriesdim"));
                lineList.add(lineDTO);
            }
        }
        // The board is returned even when all three lists are empty.
        AnalyseTplLargeBoardDTO boardDTO = new AnalyseTplLargeBoardDTO();
        boardDTO.setId(scheme.getLong("id"));
        boardDTO.setName(scheme.getString("name"));
        boardDTO.setDataMetrics(dataMetrics);
        boardDTO.setChartCombinaDTO(combinaList);
        boardDTO.setChartLineDTO(lineList);
        return boardDTO;
    }

    /**
     * Copies indexitems and the unparsed datasetting_tag of each seriesvalueentry row, in entry
     * order.
     */
    private List<ChartSeriesEntryDTO> getSeriesEntries(DynamicObject component) {
        List<ChartSeriesEntryDTO> seriesEntries = new ArrayList<>();
        for (DynamicObject seriesValue : component.getDynamicObjectCollection("seriesvalueentry")) {
            ChartSeriesEntryDTO entryDTO = new ChartSeriesEntryDTO();
            entryDTO.setIndexItems(seriesValue.getString("indexitems"));
            entryDTO.setDataSetting(seriesValue.getString("datasetting_tag"));
            seriesEntries.add(entryDTO);
        }
        return seriesEntries;
    }
}
