/*
 * Names seven chart series index items, from deposit and note categories through maturities to the
 * period-end balance, each with a code and an ordinal-keyed localized name. getEnum finds a
 * constant by its code and returns null for an unknown or null code.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 图表系列指标项
 */
public enum IndexItemEnum {

    CURRENT_DEPOSIT("currentDeposit", "活期存款"),
    FINANCE_DEPOSIT("financeDeposit", "定期理财"),
    INVENTORY_NOTES("inventoryNotes", "库存票据"),
    OTHER_FUNDS("otherFunds", "其他资金"),
    INVEST("invest", "投资理财到期"),
    DEBT("debt", "债务到期"),
    PERIOD_END_BALANCE("periodEndBalance", "期末余额");

    private final String value;
    private final String name;

    IndexItemEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // For example, DEBT at ordinal 5 reads IndexItemEnum_5, so inserting a constant shifts the
        // ids of every constant after it.
        return ResManager.loadKDString(name, "IndexItemEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * 按编码查找指标项，未知编码返回null
     */
    public static IndexItemEnum getEnum(String value) {
        for (IndexItemEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
