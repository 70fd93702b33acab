/*
 * Bundles the inputs of a report formula calculation: the prediction model, the analysis report
 * that receives results, the fund plan system, and the period member ids to compute. All four are
 * plain references set by the caller. The period list is neither copied nor checked, so an empty
 * or null scope passes through unchanged.
 */
package kd.tmc.cff.business.dto.formula;

import java.util.List;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;

/**
 * 报表公式计算参数
 */
public class ReportCalculateDTO {

    /**
     * 预测模型
     */
    private PredictionModelDTO modelDTO;

    /**
     * 待计算的分析报告（计算结果写回其中）
     */
    private AnalyseReportDTO report;

    /**
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     * 参与计算的期间（期间维度成员id）
     */
    private List<Long> periodScope;

    public ReportCalculateDTO() {
    }

    public PredictionModelDTO getModelDTO() {
        return modelDTO;
    }

    public void setModelDTO(PredictionModelDTO modelDTO) {
        this.modelDTO = modelDTO;
    }

    public AnalyseReportDTO getReport() {
        return report;
    }

    public void setReport(AnalyseReportDTO report) {
        this.report = report;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Long> getPeriodScope() {
        return periodScope;
    }

    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }
}
