/*
 * Computes the inflow total for a chart metric: the base service sums balances by flow type for
 * the query, plan system and prediction model, and this class takes the inflow entry.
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

/**
 * 《流入合计》的业务指标realValue的计算
 */
public class InFlowBizMetricQingDataServiceImpl extends BaseBizMetricQingDataService {

    private static final Log logger = LogFactory.getLog(InFlowBizMetricQingDataServiceImpl.class);

    @Override
    public Pair<UseTypeEnum, Integer> getUseTypeAndIndex() {
        return  Pair.of(UseTypeEnum.TOTAL_INFLOW, 0);
    }

    @Override
    public BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO,
                                                FundPlanSystem system,
                                                PredictionModelDTO modelDTO,
                                                AnalyseTplChartMetricDTO metricDTO) {
        Map<String, BigDecimal> inFlowType = getBalanceByFlowType(queryDTO, system, modelDTO);
        // The map is keyed by flow value. When no inflow balance is present, the result is zero.
        return inFlowType.getOrDefault(FlowEnum.INFLOW.getValue(), BigDecimal.ZERO);
    }

}
