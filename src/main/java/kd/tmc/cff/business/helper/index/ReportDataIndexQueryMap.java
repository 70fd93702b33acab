/*
 * In-memory inverted index over dimensioned data. addData appends each item to a list and records
 * its list position under every (dimension id, member) pair it carries. findList looks up one
 * posting list per dimension in the query and intersects them. Positions are only ever appended in
 * increasing order, so every posting list stays ascending. intersect depends on that ordering, and
 * it also keeps results in insertion order. Nothing is ever removed from the index.
 */
package kd.tmc.cff.business.helper.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报告数据维度索引：按(维度id, 成员)建立倒排索引，查询时对候选集合求交集
 *
 * @param <T> 数据类型
 */
public class ReportDataIndexQueryMap<T> {

    /** 已添加的数据，按添加顺序 */
    private final List<T> dataList;

    /** 维度id -> 成员 -> 数据下标（升序） */
    private final Map<Long, Map<Object, List<Integer>>> indexMap;

    /**
     * The same initial capacity sizes both the data list and the outer dimension map.
     */
    public ReportDataIndexQueryMap(int initialCapacity) {
        this.dataList = new ArrayList<>(initialCapacity);
        this.indexMap = new HashMap<>(initialCapacity);
    }

    /**
     * 添加数据，dimIds 与 memberIds 按位置一一对应
     */
    public void addData(List<Long> dimIds, List<Object> memberIds, T data) {
        // The position is taken before the add, so it equals the new item's index in dataList.
        int position = dataList.size();
        dataList.add(data);
        for (int i = 0; i < dimIds.size(); i++) {
            // memberIds must be at least as long as dimIds and aligned with it by index. Member
            // keys use equals/hashCode, so a Long 5 and an Integer 5 are separate keys.
            List<Integer> postings = indexMap.computeIfAbsent(dimIds.get(i), k -> new HashMap<>())
                    .computeIfAbsent(memberIds.get(i), k -> new ArrayList<>());
            postings.add(position);
        }
    }

    /**
     * 查询在 bean 的每个维度上成员都相等的数据（数据可包含更多维度），按添加顺序返回；无匹配时返回空列表
     */
    public List<T> findList(DimensionInfoBean bean) {
        if (bean == null) {
            return new ArrayList<>(0);
        }
        List<Long> dimIds = bean.getDimensionIdList();
        List<Object> memberIds = bean.getMemberIdList();
        // A bean with no dimensions places no constraint, so a copy of every added item is
        // returned.
        if (dimIds == null || dimIds.isEmpty()) {
            return new ArrayList<>(dataList);
        }
        List<List<Integer>> candidates = new ArrayList<>(dimIds.size());
        for (int i = 0; i < dimIds.size(); i++) {
            Map<Object, List<Integer>> memberMap = indexMap.get(dimIds.get(i));
            List<Integer> postings = memberMap == null ? null : memberMap.get(memberIds.get(i));
            // An unknown dimension or member means no item can match, so the method returns before
            // intersecting.
            if (postings == null || postings.isEmpty()) {
                return new ArrayList<>(0);
            }
            candidates.add(postings);
        }
        // 从最小的候选集合开始求交集
        candidates.sort((a, b) -> Integer.compare(a.size(), b.size()));
        List<Integer> matched = candidates.get(0);
        // Starts from the shortest list and stops as soon as the running intersection is empty.
        // Later lists then cannot add anything.
        for (int i = 1; i < candidates.size() && !matched.isEmpty(); i++) {
            matched = intersect(matched, candidates.get(i));
        }
        List<T> result = new ArrayList<>(matched.size());
        // The matched positions are ascending, so results come out in the order they were added.
        for (Integer position : matched) {
            result.add(dataList.get(position));
        }
        return result;
    }

    /**
     * 两个升序下标列表求交集
     */
    private static List<Integer> intersect(List<Integer> left, List<Integer> right) {
        // Two-pointer merge in linear time. For left [0,2,5] and right [2,3,5]: 0<2 advances left;
        // 2=2 is kept; 5>3 advances right; 5=5 is kept. The result is [2,5].
        List<Integer> result = new ArrayList<>(Math.min(left.size(), right.size()));
        int i = 0;
        int j = 0;
        while (i < left.size() && j < right.size()) {
            int l = left.get(i);
            int r = right.get(j);
            if (l == r) {
                result.add(l);
                i++;
                j++;
            } else if (l < r) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }
}
