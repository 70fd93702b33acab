/*
 * Throws IllegalArgumentException carrying the caller's message when a required argument is null,
 * and otherwise returns silently.
 */
package kd.tmc.cff.common.utils;

/**
 * 参数断言工具
 */
public class CffAssertUtil {

    private CffAssertUtil() {
    }

    /**
     * 对象为null时抛出 IllegalArgumentException(message)
     */
    public static void isNotNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
