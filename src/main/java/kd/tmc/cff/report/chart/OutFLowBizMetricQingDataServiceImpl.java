/*
 * Supplies the total-outflow metric for a chart: it tags itself with the TOTAL_OUTFLOW use type at
 * index 1 and reads the outflow entry from the per-flow-type balance map computed by the base
 * class.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.common.enums.FlowEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.bean.Pair;

public class OutFLowBizMetricQingDataServiceImpl extends BaseBizMetricQingDataService {

    private static final Log logger = LogFactory.getLog(OutFLowBizMetricQingDataServiceImpl.class);

    @Override
    public Pair<UseTypeEnum, Integer> getUseTypeAndIndex() {
        return Pair.of(UseTypeEnum.TOTAL_OUTFLOW, 1);
    }

    @Override
    public BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PredictionModelDTO modelDTO, AnalyseTplChartMetricDTO metricDTO) {
        // The map is keyed by flow type value, and only the outflow entry is used; if no outflow
        // balance exists, the metric is zero rather than null.
        Map<String, BigDecimal> outFlowType = getBalanceByFlowType(queryDTO, system, modelDTO);
        return outFlowType.getOrDefault(FlowEnum.OUTFLOW.getValue(), BigDecimal.ZERO);
    }

}
