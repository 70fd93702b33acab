/*
 * Holds a fund plan system's id, number, name and its ordered list of dimensions, and answers
 * lookups over that list. getMainDimList returns the list itself. getMainDimensionByDimType finds
 * the first dimension of a given type. getOptionDimensionByDimType collects the settlement,
 * company and custom dimensions in list order. Both derived list getters are kept out of JSON, so
 * only the stored fields are written and read.
 */
package kd.tmc.cff.business.dto;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 资金计划体系
 */
public class FundPlanSystem {

    /**
     * 体系id
     */
    private Long id;

    /**
     * 体系编码
     */
    private String number;

    /**
     * 体系名称
     */
    private String name;

    /**
     * 体系的全部维度（按体系中的顺序）
     */
    private List<Dimension> dimensionList = new ArrayList<>(0);

    public FundPlanSystem() {
    }

    /**
     * 获取主维度列表（体系的全部维度）
     *
     * @return 维度列表
     */
    @JSONField(serialize = false, deserialize = false)
    public List<Dimension> getMainDimList() {
        // Returns the field itself, not a copy, so a caller who edits the result changes this
        // system's dimensions.
        return dimensionList;
    }

    /**
     * 根据维度类型获取第一个该类型的维度
     *
     * @param dimType 维度类型
     * @return 维度，不存在时为 null
     */
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // A null list or a null type gives null, which is the same result as finding no match.
        // Callers must null-check the result.
        if (dimensionList == null || dimType == null) {
            return null;
        }
        for (Dimension dimension : dimensionList) {
            // Null entries are skipped. If several dimensions share a type, the first one in list
            // order wins.
            if (dimension != null && dimension.getDimType() == dimType) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 获取可选维度（结算方式、往来单位、自定义维度）
     *
     * @return 可选维度列表
     */
    @JSONField(serialize = false, deserialize = false)
    public List<Dimension> getOptionDimensionByDimType() {
        // Builds a new list on each call, and returns it empty rather than null when nothing
        // matches or the list is null.
        List<Dimension> result = new ArrayList<>(4);
        if (dimensionList == null) {
            return result;
        }
        for (Dimension dimension : dimensionList) {
            if (dimension == null) {
                continue;
            }
            DimensionType dimType = dimension.getDimType();
            // Only these three types are kept. For example, a list with a CUSTOM, then a dimension
            // of another type, then a SETTLEMENT yields [CUSTOM, SETTLEMENT].
            if (dimType == DimensionType.SETTLEMENT || dimType == DimensionType.COMPANY
                    || dimType == DimensionType.CUSTOM) {
                result.add(dimension);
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

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    /**
     * Null is accepted and replaces the default empty list. The lookup methods above check for
     * that case.
     */
    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
