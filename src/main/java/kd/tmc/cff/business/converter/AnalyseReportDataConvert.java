/*
 * Turns prediction records into report data. For each PredictData, the ids of its dimensions and
 * its list of dimension values go into DimensionInfoBean.of, its predicted amount becomes the
 * value, and the unit is fixed at AmountUnitEnum.ONE. The list overload calls the single-record
 * converter once per element and keeps the input order.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 预测数据转换为分析报告数据
 */
public class AnalyseReportDataConvert {

    /**
     * Private constructor, because the class only offers static methods.
     */
    private AnalyseReportDataConvert() {
    }

    /**
     * 单条预测数据转换为报告数据（金额单位：元）
     */
    public static ReportDataDTO convert(PredictData predictData) {
        List<Dimension> dimensionList = predictData.getDimensionList();
        // A null dimension list gives an empty id list instead of a NullPointerException, so a
        // record without dimensions still converts.
        List<Long> dimIds = new ArrayList<>(dimensionList == null ? 0 : dimensionList.size());
        if (dimensionList != null) {
            for (Dimension dimension : dimensionList) {
                dimIds.add(dimension.getId());
            }
        }
        // A null value list is replaced by an empty list, so DimensionInfoBean.of never receives
        // null for either argument.
        List<Object> members = predictData.getDimensionValueList() == null
                ? new ArrayList<>(0) : predictData.getDimensionValueList();
        ReportDataDTO reportDataDTO = new ReportDataDTO();
        reportDataDTO.setDimensionInfoBean(DimensionInfoBean.of(dimIds, members));
        // The amount is stored as given, including null. systemId is left unset here.
        reportDataDTO.setValue(predictData.getPredictAmt());
        reportDataDTO.setAmountUnit(AmountUnitEnum.ONE);
        return reportDataDTO;
    }

    /**
     * 批量转换，保持原顺序
     */
    public static List<ReportDataDTO> convert(List<PredictData> predictDataList) {
        // A null input list gives an empty list, never null.
        if (predictDataList == null) {
            return new ArrayList<>(0);
        }
        List<ReportDataDTO> result = new ArrayList<>(predictDataList.size());
        for (PredictData predictData : predictDataList) {
            result.add(convert(predictData));
        }
        return result;
    }
}
