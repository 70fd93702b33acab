/*
 * Loads one cash management setting by id through the cached single-object load. Each organization
 * entry is copied into a DTO holding the org member and its capital ceiling and floor. A missing
 * setting yields null rather than an empty DTO.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;

/**
 * 现金管理设置仓库(cff_cashsetting)
 */
public class CashSettingRepository {

    /**
     * 按id加载现金管理设置及其组织分录(资金上限、资金底线)，不存在时返回null
     */
    public static CashSettingDTO getCashSettingById(Long cashSettingId) {
        DynamicObject settingObj = BusinessDataServiceHelper.loadSingleFromCache("cff_cashsetting",
                new QFilter[]{new QFilter("id", "=", cashSettingId)});
        if (settingObj == null) {
            return null;
        }
        List<CashSettingDefineEntryDTO> entries = new ArrayList<>();
        // Entries are copied in the order the collection holds them. An empty collection gives a
        // DTO with an empty list.
        for (DynamicObject entry : settingObj.getDynamicObjectCollection("entryentity")) {
            CashSettingDefineEntryDTO entryDTO = new CashSettingDefineEntryDTO();
            entryDTO.setOrgMember(entry.getLong("orgmember"));
            entryDTO.setCapitalCeiling(entry.getBigDecimal("capitalceiling"));
            entryDTO.setCapitalFloor(entry.getBigDecimal("capitalfloor"));
            entries.add(entryDTO);
        }
        CashSettingDTO settingDTO = new CashSettingDTO();
        settingDTO.setId(settingObj.getLong("id"));
        settingDTO.setCashSettingEntries(entries);
        return settingDTO;
    }
}
