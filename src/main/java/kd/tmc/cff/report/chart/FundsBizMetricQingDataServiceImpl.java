/*
 * Computes the total-funds value for a chart metric: (configured expression) + inflow - outflow, the
 * funds gap of FundsGapsBizMetricQingDataServiceImpl turned round and computed through the same code.
 * A metric that considers cash flow therefore also subtracts the capital floor (funds above the floor).
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.bean.Pair;

/**
 * 《资金合计》的业务指标realValue的计算
 */
public class FundsBizMetricQingDataServiceImpl extends FundsGapsBizMetricQingDataServiceImpl {

    @Override
    public Pair<UseTypeEnum, Integer> getUseTypeAndIndex() {
        return Pair.of(UseTypeEnum.TOTAL_FUNDS, 2);
    }

    @Override
    public BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO,
                                  FundPlanSystem system,
                                  PredictionModelDTO modelDTO,
                                  AnalyseTplChartMetricDTO metricDTO) {
        // 资金缺口 = 流出 - 流入 - (表达式)(考虑现金流时再加资金下限)，资金合计为其相反数
        return super.getBizValue(queryDTO, system, modelDTO, metricDTO).negate();
    }
}
