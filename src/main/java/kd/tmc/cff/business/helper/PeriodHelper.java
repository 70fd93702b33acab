/*
 * Static helpers over the period dimension. getPeriodScopeMemberByNum finds the point period by
 * id, then scans the whole flattened member tree for later periods with the same type and type id.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;

/**
 * 期间帮助类
 */
public class PeriodHelper {

    private PeriodHelper() {
    }

    /**
     * 从时点期间开始取 num 个期间：时点期间本身，加上同期间类型、同期间类型id且开始日期在其后的期间（按开始日期升序）。
     * 期间不足时返回实际数量；时点期间不存在或 num <= 0 时返回空列表。
     */
    public static List<PeriodMember> getPeriodScopeMemberByNum(Dimension periodDim, Long pointId, int num) {
        // Null inputs or a non-positive count give an empty, modifiable list.
        if (periodDim == null || pointId == null || num <= 0) {
            return new ArrayList<>(0);
        }
        PeriodMember pointMember = periodDim.getDimMemberById(pointId, PeriodMember.class);
        if (pointMember == null) {
            return new ArrayList<>(0);
        }
        List<PeriodMember> result = new ArrayList<>(num);
        result.add(pointMember);
        // Without a start date there is nothing to compare against, so only the point period is
        // returned even when num is larger.
        if (num == 1 || pointMember.getStartDate() == null) {
            return result;
        }
        // Members without a start date are dropped. For example, num 3 with later same-type
        // periods starting in April, February and March returns the point plus February and March.
        // num - 1 is taken because the point is already in the list.
        List<PeriodMember> afterMembers = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> !Objects.equals(i.getId(), pointMember.getId()))
                .filter(i -> i.getPeriodType() == pointMember.getPeriodType())
                .filter(i -> Objects.equals(i.getPeriodTypeId(), pointMember.getPeriodTypeId()))
                .filter(i -> i.getStartDate() != null && i.getStartDate().after(pointMember.getStartDate()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .limit(num - 1L)
                .collect(Collectors.toList());
        result.addAll(afterMembers);
        return result;
    }
}
