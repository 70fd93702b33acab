/*
 * Describes one dimension of a fund plan system and holds its member tree: memberList keeps only
 * the top-level members, and deeper ones hang off each member's children. Lookups flatten the tree
 * through getAllDimMemberList, which adds each top member and then its getAllChildMember result,
 * in depth-first pre-order. They then search or filter that flat list. The list is rebuilt on
 * every call, so each lookup costs time linear in the size of the tree.
 */
package kd.tmc.cff.business.dto.dimesion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 资金计划体系的维度
 */
public class Dimension {

    /**
     * 维度id
     */
    private Long id;

    /**
     * 维度编码
     */
    private String number;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 维度类型
     */
    private DimensionType dimType;

    /**
     * 顶级成员（下级成员挂在各成员的 children 上）
     */
    private List<DimMember> memberList = new ArrayList<>(0);

    public Dimension() {
    }

    /**
     * 根据id查找成员（任意层级）
     *
     * @param id 成员id
     * @return 成员，不存在时为 null
     */
    public DimMember getDimMemberById(Long id) {
        // Returns the first match in pre-order, so among duplicate ids a parent beats its
        // descendants and an earlier top member beats a later one. A null id matches a member
        // whose id is null.
        for (DimMember member : getAllDimMemberList()) {
            if (Objects.equals(member.getId(), id)) {
                return member;
            }
        }
        return null;
    }

    /**
     * 根据id查找指定类型的成员（任意层级）
     *
     * @param id    成员id
     * @param clazz 成员类型
     * @return 成员，不存在或类型不符时为 null
     */
    public <T extends DimMember> T getDimMemberById(Long id, Class<T> clazz) {
        DimMember member = getDimMemberById(id);
        // isInstance is false for null, so a missing member and a member of the wrong type both
        // give null.
        return clazz.isInstance(member) ? clazz.cast(member) : null;
    }

    /**
     * 获取全部成员（任意层级），按深度优先先序排列
     *
     * @return 全部成员
     */
    @JSONField(serialize = false, deserialize = false)
    public List<DimMember> getAllDimMemberList() {
        // The annotation keeps this derived list out of JSON, so it is neither written nor read
        // back.
        List<DimMember> result = new ArrayList<>(16);
        for (DimMember member : memberList) {
            result.add(member);
            result.addAll(member.getAllChildMember());
        }
        return result;
    }

    /**
     * 获取全部指定类型的成员（任意层级），按深度优先先序排列
     *
     * @param clazz 成员类型
     * @return 该类型的成员
     */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> clazz) {
        List<T> result = new ArrayList<>(16);
        for (DimMember member : getAllDimMemberList()) {
            if (clazz.isInstance(member)) {
                result.add(clazz.cast(member));
            }
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }
}
