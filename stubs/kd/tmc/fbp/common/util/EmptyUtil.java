// Stand-in of the foundation module (kd.tmc.fbp): emptiness checks.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * 判空工具。
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * null、空字符序列、空集合/Map/数组、等于 0 的数值都视为空。
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0;
        }
        if (obj instanceof Number) {
            return new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
