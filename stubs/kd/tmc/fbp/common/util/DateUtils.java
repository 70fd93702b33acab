// Stand-in of the foundation module (kd.tmc.fbp): date helpers.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * date 前 n 天（时刻不变）。
     */
    public static Date getLastDay(Date date, int n) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -n);
        return calendar.getTime();
    }

    /**
     * 今天 00:00:00。
     */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
