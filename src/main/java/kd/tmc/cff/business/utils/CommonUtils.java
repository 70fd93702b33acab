/*
 * Static null-defaulting helpers. The collection helpers always return a new mutable collection,
 * so callers can change the result without affecting the argument.
 */
package kd.tmc.cff.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 通用空值处理工具
 */
public class CommonUtils {

    /**
     * The private constructor blocks instantiation of this static-only class.
     */
    private CommonUtils() {
    }

    /**
     * 金额为空时返回0
     */
    public static BigDecimal getValueIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 集合转为新的Set，为空时返回空Set
     */
    public static <T> Set<T> getEmptySetIfNull(Collection<T> collection) {
        // Copying into a HashSet drops duplicates and does not keep the order of the collection.
        return collection == null ? new HashSet<>(0) : new HashSet<>(collection);
    }

    /**
     * 集合转为新的List，为空时返回空List
     */
    public static <T> List<T> getEmptyListIfNull(Collection<T> collection) {
        return collection == null ? new ArrayList<>(0) : new ArrayList<>(collection);
    }

    /**
     * 值为空时返回默认值
     */
    public static <T> T getOrDefault(T value, T defaultValue) {
        // Only null triggers the default; an empty string or zero is returned as is.
        return value == null ? defaultValue : value;
    }

    /**
     * 值为空时返回默认字符串，否则返回值的字符串形式
     */
    public static String getStringValueOrDefault(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
