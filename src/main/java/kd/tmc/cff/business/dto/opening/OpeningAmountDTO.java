/*
 * Carries one opening amount: its id and the member ids it belongs to on the organization,
 * currency and account dimensions and on three custom dimensions, the date from which it applies,
 * and the amount. Its members are plain fields with getters and setters and no logic.
 */
package kd.tmc.cff.business.dto.opening;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 期初金额
 */
public class OpeningAmountDTO {

    /**
     * 期初金额id
     */
    private Long id;

    /**
     * 组织（组织维度成员id）
     */
    private Long orgId;

    /**
     * 币别（币别维度成员id）
     */
    private Long currencyMemId;

    /**
     * 科目（科目维度成员id）
     */
    private Long subjectId;

    /**
     * 自定义维度成员1
     */
    private Long customMember1;

    /**
     * 自定义维度成员2
     */
    private Long customMember2;

    /**
     * 自定义维度成员3
     */
    private Long customMember3;

    /**
     * 生效日期
     */
    private Date effectDate;

    /**
     * 期初金额
     */
    private BigDecimal predictionAmount;

    public OpeningAmountDTO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyMemId() {
        return currencyMemId;
    }

    public void setCurrencyMemId(Long currencyMemId) {
        this.currencyMemId = currencyMemId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getCustomMember1() {
        return customMember1;
    }

    public void setCustomMember1(Long customMember1) {
        this.customMember1 = customMember1;
    }

    public Long getCustomMember2() {
        return customMember2;
    }

    public void setCustomMember2(Long customMember2) {
        this.customMember2 = customMember2;
    }

    public Long getCustomMember3() {
        return customMember3;
    }

    public void setCustomMember3(Long customMember3) {
        this.customMember3 = customMember3;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    /**
     * Stores the Date reference itself, so changing the caller's Date afterwards also changes this
     * object's effect date.
     */
    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public BigDecimal getPredictionAmount() {
        return predictionAmount;
    }

    public void setPredictionAmount(BigDecimal predictionAmount) {
        this.predictionAmount = predictionAmount;
    }
}
