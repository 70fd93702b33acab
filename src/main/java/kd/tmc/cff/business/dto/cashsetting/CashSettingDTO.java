/*
 * Pairs one cash management setting id with its per-organization entries, each holding a capital
 * ceiling and a floor. The entry list is stored and returned by reference, with no copying or
 * checks.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.util.List;

/**
 * 现金管理设置
 */
public class CashSettingDTO {

    /**
     * 设置id
     */
    private Long id;

    /**
     * 各组织的资金上下限设置
     */
    private List<CashSettingDefineEntryDTO> cashSettingEntries;

    public CashSettingDTO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<CashSettingDefineEntryDTO> getCashSettingEntries() {
        return cashSettingEntries;
    }

    public void setCashSettingEntries(List<CashSettingDefineEntryDTO> cashSettingEntries) {
        this.cashSettingEntries = cashSettingEntries;
    }
}
