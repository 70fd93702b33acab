/*
 * Inclusive date range check in which a null bound leaves that side open.
 */
package kd.tmc.cff.business.utils;

import java.util.Date;

/**
 * 日期范围工具
 */
public class DateRangeUtils {

    private DateRangeUtils() {
    }

    /**
     * 判断日期是否落在[start, end]内（含边界）；为空的边界视为不限，日期为空返回false
     */
    public static boolean inRange(Date start, Date end, Date date) {
        if (date == null) {
            return false;
        }
        if (start != null && date.before(start)) {
            return false;
        }
        // A date equal to end passes, because !after is true there; with a null end, any date on
        // or after start passes.
        return end == null || !date.after(end);
    }
}
