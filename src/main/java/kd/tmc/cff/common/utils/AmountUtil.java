/*
 * Converts an amount between units by multiplying by the source unit factor and dividing by the
 * target factor.
 */
package kd.tmc.cff.common.utils;

import java.math.BigDecimal;

import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 金额单位换算工具
 */
public class AmountUtil {

    private AmountUtil() {
    }

    /**
     * 将金额从 from 单位换算为 to 单位（精确计算）；金额为null返回null，单位为null时原样返回
     */
    public static BigDecimal convert(AmountUnitEnum from, AmountUnitEnum to, BigDecimal amount) {
        // With factors 1 and 10000, 3590 becomes 3590 * 1 / 10000 = 0.359. BigDecimal.divide
        // without a scale throws ArithmeticException if the quotient does not terminate.
        if (amount == null || from == null || to == null) {
            return amount;
        }
        // 单位均为10的幂，除法必然有限小数
        return amount.multiply(from.getUnit()).divide(to.getUnit());
    }
}
