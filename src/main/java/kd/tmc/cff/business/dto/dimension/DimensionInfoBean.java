/*
 * Keeps dimension ids and members in two lists matched by position. addDimensionInfo and
 * replaceValueIfContains pad the member list with null so each id has a slot. The two list setters
 * each replace only one list, so readers tolerate a shorter member list. equals and hashCode both
 * go through pairSet, getters hand out read-only views, and copy yields a separate bean.
 */
package kd.tmc.cff.business.dto.dimension;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 维度信息：维度id与维度成员按位置一一对应的组合。
 * <p>
 * 相等性只看 (维度id, 成员) 对的集合，与顺序无关；成员在每个入口（setter、of、addDimensionInfo、
 * replaceValueIfContains）都会被规范化，整数类数字统一为 Long，因此不同顺序构建或从 JSON 读入
 * （fastjson 给出 Integer）的组合也相等。
 */
public class DimensionInfoBean {

    /**
     * 维度id
     */
    private List<Long> dimensionIdList = new ArrayList<>(8);

    /**
     * 维度成员（成员id，或期间维度的日期等），与 dimensionIdList 按位置对应
     */
    private List<Object> memberIdList = new ArrayList<>(8);

    public DimensionInfoBean() {
    }

    /**
     * 按位置配对构建维度信息；同一维度出现多次时后者覆盖前者，缺少的成员视为 null。
     *
     * @param dimIds  维度id
     * @param members 维度成员
     * @return 维度信息
     */
    public static DimensionInfoBean of(List<Long> dimIds, List<?> members) {
        // Each id passes through addDimensionInfo, so a repeated id keeps its first position but
        // takes the later member: ids [1, 2, 1] with members [a, b, c] give {1=c, 2=b}. Members
        // past the end of the id list are ignored.
        DimensionInfoBean bean = new DimensionInfoBean();
        if (dimIds == null) {
            return bean;
        }
        int index = 0;
        for (Object dimId : dimIds) {
            Object member = members != null && index < members.size() ? members.get(index) : null;
            bean.addDimensionInfo(toDimensionId(dimId), member);
            index++;
        }
        return bean;
    }

    public List<Long> getDimensionIdList() {
        // Read-only view over the live list: later changes to the bean show through it, and writes
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(dimensionIdList);
    }

    /**
     * 设置维度id（复制传入的列表）
     */
    public void setDimensionIdList(List<Long> dimensionIdList) {
        // Builds a new list, so the caller's list is not kept, and null clears the ids. The member
        // list is left untouched and may now differ in length until it is set too.
        List<Long> ids = new ArrayList<>(dimensionIdList == null ? 0 : dimensionIdList.size());
        if (dimensionIdList != null) {
            // Iterates as Object because erasure lets a List<Long> read from JSON actually hold
            // Integer or String values, which toDimensionId converts instead of a cast failing.
            for (Object dimId : dimensionIdList) {
                ids.add(toDimensionId(dimId));
            }
        }
        this.dimensionIdList = ids;
    }

    public List<Object> getMemberIdList() {
        return Collections.unmodifiableList(memberIdList);
    }

    /**
     * 设置维度成员（复制并规范化传入的列表）
     */
    public void setMemberIdList(List<Object> memberIdList) {
        List<Object> members = new ArrayList<>(memberIdList == null ? 0 : memberIdList.size());
        if (memberIdList != null) {
            for (Object member : memberIdList) {
                members.add(normalizeMember(member));
            }
        }
        this.memberIdList = members;
    }

    /**
     * 添加维度信息；维度已存在时替换其成员。
     *
     * @param dimId  维度id
     * @param member 维度成员
     */
    public void addDimensionInfo(Long dimId, Object member) {
        int index = dimensionIdList.indexOf(dimId);
        if (index == -1) {
            dimensionIdList.add(dimId);
            index = dimensionIdList.size() - 1;
        }
        // ArrayList.set throws past the end, so padding comes first; for example, ids [1, 2] with
        // members [x] plus id 3 pad to [x, null, null], then index 2 is set.
        padMembers(index + 1);
        memberIdList.set(index, normalizeMember(member));
    }

    /**
     * 根据维度id获取维度成员
     *
     * @param dimId 维度id
     * @return 维度成员，维度不存在时为 null
     */
    public Object getMemberByDimensionId(Long dimId) {
        int index = dimensionIdList.indexOf(dimId);
        // The size check covers a member list left shorter by setDimensionIdList.
        if (index == -1 || index >= memberIdList.size()) {
            return null;
        }
        return memberIdList.get(index);
    }

    /**
     * 维度存在时替换其成员，不存在时不做处理。
     *
     * @param dimId 维度id
     * @param value 新的维度成员
     */
    public void replaceValueIfContains(Long dimId, Object value) {
        int index = dimensionIdList.indexOf(dimId);
        if (index == -1) {
            return;
        }
        padMembers(index + 1);
        memberIdList.set(index, normalizeMember(value));
    }

    /**
     * 移除维度id满足条件的维度信息
     *
     * @param dimIdTest 维度id条件
     */
    public void removeDimensionInfoIf(Predicate<Long> dimIdTest) {
        // Rebuilds both lists in one pass, so positions stay matched. Missing members become null
        // and surplus members are dropped, which leaves the two lists of equal length.
        List<Long> ids = new ArrayList<>(dimensionIdList.size());
        List<Object> members = new ArrayList<>(memberIdList.size());
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Long dimId = dimensionIdList.get(i);
            if (dimIdTest.test(dimId)) {
                continue;
            }
            ids.add(dimId);
            members.add(i < memberIdList.size() ? memberIdList.get(i) : null);
        }
        this.dimensionIdList = ids;
        this.memberIdList = members;
    }

    /**
     * 复制维度信息；修改副本不会影响原对象。
     *
     * @return 副本
     */
    public DimensionInfoBean copy() {
        DimensionInfoBean copy = new DimensionInfoBean();
        // Date members are cloned because Date is mutable, while other member objects are shared
        // by reference.
        copy.dimensionIdList = new ArrayList<>(dimensionIdList);
        List<Object> members = new ArrayList<>(memberIdList.size());
        for (Object member : memberIdList) {
            members.add(member instanceof Date ? ((Date) member).clone() : member);
        }
        copy.memberIdList = members;
        return copy;
    }

    /**
     * (维度id, 成员) 对的集合，相等性与顺序无关
     */
    private Set<Map.Entry<Long, Object>> pairSet() {
        // Missing members pair with null. The set ignores order and merges duplicate pairs, so ids
        // [1, 2] with [a, b] equal ids [2, 1] with [b, a].
        Set<Map.Entry<Long, Object>> pairs = new HashSet<>(dimensionIdList.size() * 2);
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Object member = i < memberIdList.size() ? memberIdList.get(i) : null;
            pairs.add(new AbstractMap.SimpleImmutableEntry<>(dimensionIdList.get(i), member));
        }
        return pairs;
    }

    /**
     * 成员列表短于维度列表时补 null，保持两列表按位置对应
     */
    private void padMembers(int size) {
        while (memberIdList.size() < size) {
            memberIdList.add(null);
        }
    }

    /**
     * 维度id统一为 Long
     */
    private static Long toDimensionId(Object dimId) {
        // Other numbers are truncated by longValue, so 3.7 becomes 3. Anything else is parsed from
        // its trimmed text, and non-numeric text throws NumberFormatException.
        if (dimId == null || dimId instanceof Long) {
            return (Long) dimId;
        }
        if (dimId instanceof Number) {
            return ((Number) dimId).longValue();
        }
        return Long.valueOf(dimId.toString().trim());
    }

    /**
     * 成员规范化：整数类数字（Integer、Short、Byte、Long、BigInteger、无小数的 BigDecimal）统一为 Long，其余原样保留
     */
    private static Object normalizeMember(Object member) {
        if (member == null || member instanceof Long) {
            return member;
        }
        if (member instanceof Integer || member instanceof Short || member instanceof Byte) {
            return ((Number) member).longValue();
        }
        try {
            if (member instanceof BigInteger) {
                return ((BigInteger) member).longValueExact();
            }
            if (member instanceof BigDecimal) {
                BigDecimal decimal = (BigDecimal) member;
                // Integral means no fractional digits remain after stripping zeros: 5.00 becomes
                // 5L, while 5.10 strips to 5.1 with scale 1 and stays a BigDecimal.
                if (decimal.signum() == 0 || decimal.stripTrailingZeros().scale() <= 0) {
                    return decimal.longValueExact();
                }
            }
        } catch (ArithmeticException e) {
            // 超出 Long 范围的数字保持原值
            return member;
        }
        return member;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain bean.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return pairSet().equals(((DimensionInfoBean) o).pairSet());
    }

    @Override
    public int hashCode() {
        // Built from the same pair set as equals, so the two stay consistent. Because it is
        // recomputed from the current contents, a bean must not change while it is a hash key.
        return pairSet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DimensionInfoBean{");
        // Prints pairs in list order, so two equal beans can print differently.
        for (int i = 0; i < dimensionIdList.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object member = i < memberIdList.size() ? memberIdList.get(i) : null;
            sb.append(dimensionIdList.get(i)).append('=').append(member);
        }
        return sb.append('}').toString();
    }
}
