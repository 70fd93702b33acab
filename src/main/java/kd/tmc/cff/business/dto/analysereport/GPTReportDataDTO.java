/*
 * Pairs an original report data item with the amount meant to replace it. Both are held by
 * reference, without copying.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.math.BigDecimal;

/**
 * 大模型会话返回的试算报表数据：原报表数据及替换后的金额（单位：元）
 */
public class GPTReportDataDTO {

    /**
     * 原报表数据
     */
    private ReportDataDTO dataDTO;

    /**
     * 替换后的金额
     */
    private BigDecimal replaceValue;

    public GPTReportDataDTO() {
    }

    public ReportDataDTO getDataDTO() {
        return dataDTO;
    }

    public void setDataDTO(ReportDataDTO dataDTO) {
        this.dataDTO = dataDTO;
    }

    /**
     * Stays null until a replacement amount is set.
     */
    public BigDecimal getReplaceValue() {
        return replaceValue;
    }

    public void setReplaceValue(BigDecimal replaceValue) {
        this.replaceValue = replaceValue;
    }
}
