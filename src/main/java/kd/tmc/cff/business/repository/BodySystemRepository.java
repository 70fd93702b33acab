/*
 * Builds a FundPlanSystem object graph from three entities. It reads the system header, then the
 * system's dimensions ordered by seq, then every member of the system. Members are created in a
 * first pass, typed by their dimension's type in buildMember. A second pass attaches each member
 * to its parent, or to its dimension's root list when no parent is loaded. Because linking happens
 * after all members exist, the order in which members are returned does not matter.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PeriodType;

/**
 * 资金计划体系仓库：体系(cff_bodysystem)、维度(cff_dimension)及维度成员树(cff_member)
 */
public class BodySystemRepository {

    /**
     * Covers the columns of every member subtype. buildMember reads only those that apply to the
     * member's dimension type.
     */
    private static final String MEMBER_FIELDS = "id,number,name,dimension,parent,enable,sourceid,flowtype,"
            + "startdate,enddate,periodtype,periodtypeid";

    /**
     * 加载体系及其全部维度与成员，体系不存在时返回null
     */
    public static FundPlanSystem loadSystem(Long systemId) {
        // A null id returns before any query is made.
        if (systemId == null) {
            return null;
        }
        DynamicObject systemObj = BusinessDataServiceHelper.loadSingleFromCache("cff_bodysystem",
                new QFilter[]{new QFilter("id", "=", systemId)});
        if (systemObj == null) {
            return null;
        }
        FundPlanSystem system = new FundPlanSystem();
        system.setId(systemObj.getLong("id"));
        system.setNumber(systemObj.getString("number"));
        system.setName(systemObj.getString("name"));
        // One filter on the system id is reused for both the dimension query and the member query.
        QFilter[] systemFilter = new QFilter[]{new QFilter("bodysystem", "=", systemId)};
        // Copied into a mutable list so it can be sorted by seq. The LinkedHashMap below keeps
        // that order for the final dimension list.
        List<DynamicObject> dimRows = new ArrayList<>(QueryServiceHelper.query("cff_dimension",
                "id,number,name,dimtype,seq", systemFilter));
        dimRows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        Map<Long, Dimension> dimMap = new LinkedHashMap<>();
        for (DynamicObject dimRow : dimRows) {
            Dimension dimension = new Dimension();
            dimension.setId(dimRow.getLong("id"));
            dimension.setNumber(dimRow.getString("number"));
            dimension.setName(dimRow.getString("name"));
            dimension.setDimType(DimensionType.getDimsionByNumber(dimRow.getString("dimtype")));
            // Starts empty; it receives only the root members of the dimension.
            dimension.setMemberList(new ArrayList<>());
            dimMap.put(dimension.getId(), dimension);
        }
        // 先按维度类型构建成员，再按上级挂成树
        DynamicObjectCollection memberRows = QueryServiceHelper.query("cff_member", MEMBER_FIELDS, systemFilter);
        Map<Long, DimMember> memberMap = new LinkedHashMap<>();
        for (DynamicObject memberRow : memberRows) {
            Dimension dimension = dimMap.get(memberRow.getLong("dimension"));
            // Members whose dimension is not among this system's dimensions are dropped. This is
            // why the dimension lookup in the linking pass cannot return null.
            if (dimension != null) {
                memberMap.put(memberRow.getLong("id"), buildMember(memberRow, dimension.getDimType()));
            }
        }
        for (DimMember member : memberMap.values()) {
            // No loaded member with the parent id, such as a zero parent or a dropped member,
            // makes this member a root of its dimension. Children are appended in query order.
            DimMember parent = memberMap.get(member.getParentId());
            if (parent != null) {
                parent.getChildren().add(member);
            } else {
                dimMap.get(member.getDimensionId()).getMemberList().add(member);
            }
        }
        system.setDimensionList(new ArrayList<>(dimMap.values()));
        return system;
    }

    /**
     * The subtype is chosen by dimension type: period members get dates and period type, currency
     * members a source id, and subject members a flow type. Every other type gets a plain
     * DimMember.
     */
    private static DimMember buildMember(DynamicObject row, DimensionType dimType) {
        DimMember member;
        if (dimType == DimensionType.PERIOD) {
            PeriodMember periodMember = new PeriodMember();
            periodMember.setStartDate(row.getDate("startdate"));
            periodMember.setEndDate(row.getDate("enddate"));
            periodMember.setPeriodType(PeriodType.getEnum(row.getString("periodtype")));
            periodMember.setPeriodTypeId(row.getLong("periodtypeid"));
            member = periodMember;
        } else if (dimType == DimensionType.CURRENCY) {
            CurrencyMember currencyMember = new CurrencyMember();
            currencyMember.setSourceId(row.getLong("sourceid"));
            member = currencyMember;
        } else if (dimType == DimensionType.SUBJECTS) {
            AccountMember accountMember = new AccountMember();
            accountMember.setFlowType(FlowType.getByNumber(row.getString("flowtype")));
            member = accountMember;
        } else {
            member = new DimMember();
        }
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        member.setDimensionId(row.getLong("dimension"));
        member.setParentId(row.getLong("parent"));
        // 未设置启用状态的成员视为启用
        member.setEnable(row.get("enable") == null || row.getBoolean("enable"));
        // A fresh list is required because loadSystem appends children to it while linking.
        member.setChildren(new ArrayList<>());
        return member;
    }
}
