/*
 * Holds one historical income or expense detail: dimension ids and values matched by position,
 * plus an actual amount in yuan. convertReportData turns a list of these into report data rows. It
 * builds each row's dimension combination with DimensionInfoBean.of, which pairs the ids with the
 * values and normalizes them.
 */
package kd.tmc.cff.business.dto.historyinout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 历史收支明细：维度id与维度值按位置对应，及其实际金额（单位：元）
 */
public class HistoryDetailData {

    /**
     * 明细id
     */
    private Long id;

    /**
     * 维度id
     */
    private List<Long> dimensionIdList;

    /**
     * 维度值，与 dimensionIdList 按位置对应
     */
    private List<Object> dimensionValueList;

    /**
     * 实际金额
     */
    private BigDecimal amount;

    public HistoryDetailData() {
    }

    /**
     * 历史明细转换为报告数据（每条一行，金额单位为元）
     *
     * @param historyDetailDataList 历史明细
     * @return 报告数据，顺序与明细一致
     */
    public static List<ReportDataDTO> convertReportData(List<HistoryDetailData> historyDetailDataList) {
        // A null list gives an empty list, and null details are skipped, so the output can be
        // shorter than the input.
        List<ReportDataDTO> result = new ArrayList<>(historyDetailDataList == null ? 0 : historyDetailDataList.size());
        if (historyDetailDataList == null) {
            return result;
        }
        for (HistoryDetailData detailData : historyDetailDataList) {
            if (detailData == null) {
                continue;
            }
            ReportDataDTO dataDTO = new ReportDataDTO();
            // Values past the end of the id list are dropped, missing ones become null, and a
            // repeated id keeps its last value.
            dataDTO.setDimensionInfoBean(DimensionInfoBean.of(detailData.getDimensionIdList(),
                    detailData.getDimensionValueList()));
            dataDTO.setValue(detailData.getAmount());
            // The unit is fixed to ONE to match amounts held in yuan; the amount itself passes
            // through unscaled, null included.
            dataDTO.setAmountUnit(AmountUnitEnum.ONE);
            result.add(dataDTO);
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getDimensionValueList() {
        return dimensionValueList;
    }

    public void setDimensionValueList(List<Object> dimensionValueList) {
        this.dimensionValueList = dimensionValueList;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
