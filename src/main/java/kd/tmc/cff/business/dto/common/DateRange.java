/*
 * Start and end dates of an inclusive range, with no setters. The constructor checks neither order
 * nor null, and the Date objects are shared, not copied.
 */
package kd.tmc.cff.business.dto.common;

import java.util.Date;

/**
 * 日期范围（含起止日期）
 */
public class DateRange {

    /**
     * 开始日期
     */
    private Date start;

    /**
     * 结束日期
     */
    private Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
