/*
 * Holds one amount on one dimension combination, together with its system id and amount unit. The
 * copy constructor gives a duplicate whose dimension info is detached from the source.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.math.BigDecimal;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 分析报告数据：一个维度组合上的金额
 */
public class ReportDataDTO {

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 维度信息
     */
    private DimensionInfoBean dimensionInfoBean;

    /**
     * 金额单位
     */
    private AmountUnitEnum amountUnit;

    /**
     * 金额
     */
    private BigDecimal value;

    public ReportDataDTO() {
    }

    /**
     * 复制构造，维度信息通过 copy() 复制，修改新对象不影响原对象
     *
     * @param source 源数据
     */
    public ReportDataDTO(ReportDataDTO source) {
        // Long is immutable, so sharing the reference does not link the two objects.
        this.systemId = source.getSystemId();
        // A null bean stays null instead of causing copy() to be called on null.
        this.dimensionInfoBean = source.getDimensionInfoBean() == null ? null : source.getDimensionInfoBean().copy();
        this.amountUnit = source.getAmountUnit();
        // BigDecimal is immutable and the unit is an enum constant, so sharing these references
        // does not tie the copy to its source.
        this.value = source.getValue();
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public AmountUnitEnum getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnitEnum amountUnit) {
        this.amountUnit = amountUnit;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
