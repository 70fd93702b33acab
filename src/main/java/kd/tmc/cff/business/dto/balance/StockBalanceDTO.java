/*
 * Carries one stock fund balance record: the record id, the source currency id and the balance.
 * batchConvert turns platform DynamicObject rows into such objects in one pass and keeps the rows'
 * order.
 */
package kd.tmc.cff.business.dto.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 存量资金余额
 */
public class StockBalanceDTO {

    /**
     * 余额记录id
     */
    private Long id;

    /**
     * 币别（源币别id）
     */
    private Long currency;

    /**
     * 余额
     */
    private BigDecimal balance;

    public StockBalanceDTO() {
    }

    /**
     * 将余额记录批量转换为余额对象，读取字段 id、currency、balance
     *
     * @param rows 余额记录
     * @return 余额对象，顺序与记录一致
     */
    public static List<StockBalanceDTO> batchConvert(List<DynamicObject> rows) {
        // The list is sized to the row count, and a null input gives an empty, modifiable list
        // rather than null.
        List<StockBalanceDTO> result = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            // Null rows are skipped, so the result can be shorter than the input; for example,
            // three rows with one null give two objects.
            if (row == null) {
                continue;
            }
            StockBalanceDTO dto = new StockBalanceDTO();
            // id and currency are read as Long and balance as BigDecimal, straight into the
            // setters.
            dto.setId(row.getLong("id"));
            dto.setCurrency(row.getLong("currency"));
            dto.setBalance(row.getBigDecimal("balance"));
            result.add(dto);
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
