/*
 * Base type for dimension members: identity fields, the owning dimension id, an enabled flag, a
 * parent id and the direct children that form the member tree. Subclasses add type-specific data.
 * getAllChildMember flattens the subtree below a member, and Dimension builds its lookups on it.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 维度成员
 */
public class DimMember {

    /**
     * 成员id
     */
    private Long id;

    /**
     * 成员编码
     */
    private String number;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 所属维度id
     */
    private Long dimensionId;

    /**
     * 是否启用
     */
    private boolean enable;

    /**
     * 上级成员id
     */
    private Long parentId;

    /**
     * 直接下级成员
     */
    private List<DimMember> children = new ArrayList<>(0);

    public DimMember() {
    }

    /**
     * 获取全部下级成员（任意层级，不含自身），按深度优先先序排列
     *
     * @return 全部下级成员
     */
    @JSONField(serialize = false, deserialize = false)
    public List<DimMember> getAllChildMember() {
        // Recurses into each child right after adding it, so a member A with children B (which has
        // child D) and C gives [B, D, C]. A member without children gives an empty list, and
        // recursion depth equals tree depth, so children must form a tree.
        List<DimMember> result = new ArrayList<>(16);
        for (DimMember child : children) {
            result.add(child);
            result.addAll(child.getAllChildMember());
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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }
}
