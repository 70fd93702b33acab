/*
 * Period dimension member carrying start and end dates, a period type and a period type id.
 * getChildMemberByPeriodTypeAndPeriodId picks from the direct children only those period members
 * that match both fields. PeriodHelper matches on the same two fields when it lists the periods
 * that follow.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.tmc.cff.common.enums.PeriodType;

/**
 * 期间维度成员
 */
public class PeriodMember extends DimMember {

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 期间类型
     */
    private PeriodType periodType;

    /**
     * 期间类型id
     */
    private Long periodTypeId;

    public PeriodMember() {
    }

    /**
     * 获取期间类型与期间类型id都相同的直接下级期间
     *
     * @param periodType   期间类型
     * @param periodTypeId 期间类型id
     * @return 直接下级期间
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        List<PeriodMember> result = new ArrayList<>(8);
        // Guards against children set to null through setChildren.
        if (getChildren() == null) {
            return result;
        }
        for (DimMember child : getChildren()) {
            // Children of other member types are skipped rather than cast.
            if (!(child instanceof PeriodMember)) {
                continue;
            }
            PeriodMember periodChild = (PeriodMember) child;
            // The enum is compared by identity, and Objects.equals lets a null type id match only
            // a null one; a null periodType argument matches only children whose type is null.
            if (periodChild.getPeriodType() == periodType
                    && Objects.equals(periodChild.getPeriodTypeId(), periodTypeId)) {
                result.add(periodChild);
            }
        }
        return result;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
