/*
 * Tests whether a string is a plain signed decimal number.
 */
package kd.tmc.cff.common.utils;

import java.util.regex.Pattern;

/**
 * 数字工具
 */
public class NumberUtils {

    /**
     * Forms such as ".5", "5." and "1e3" are rejected, and matches() must cover the whole string,
     * so surrounding spaces also fail.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    private NumberUtils() {
    }

    /**
     * 是否数字：可选正负号、整数部分、可选小数部分（如 "2"、"-1.5"）
     */
    public static boolean isNumber(String str) {
        return str != null && NUMBER_PATTERN.matcher(str).matches();
    }
}
