/*
 * One entry of a cash management setting: an organization dimension member id with its capital
 * ceiling and capital floor in yuan. Values are kept as given, and nothing here checks that the
 * floor is below the ceiling or that either one is non-null.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.math.BigDecimal;

/**
 * 现金管理设置分录：组织的资金上限与资金底线（单位：元）
 */
public class CashSettingDefineEntryDTO {

    /**
     * 组织（组织维度成员id）
     */
    private Long orgMember;

    /**
     * 资金上限
     */
    private BigDecimal capitalCeiling;

    /**
     * 资金底线
     */
    private BigDecimal capitalFloor;

    public CashSettingDefineEntryDTO() {
    }

    public Long getOrgMember() {
        return orgMember;
    }

    public void setOrgMember(Long orgMember) {
        this.orgMember = orgMember;
    }

    public BigDecimal getCapitalCeiling() {
        return capitalCeiling;
    }

    public void setCapitalCeiling(BigDecimal capitalCeiling) {
        this.capitalCeiling = capitalCeiling;
    }

    public BigDecimal getCapitalFloor() {
        return capitalFloor;
    }

    public void setCapitalFloor(BigDecimal capitalFloor) {
        this.capitalFloor = capitalFloor;
    }
}
