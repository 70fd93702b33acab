/*
 * Builds the Cartesian product of a list of lists, extending every partial combination by one
 * input list at a time.
 */
package kd.tmc.cff.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 集合构造工具
 */
public class CollectionBuildUtil {

    private CollectionBuildUtil() {
    }

    /**
     * 笛卡尔积，第一个列表变化最慢：[[1,2],[3,4]] -> [1,3],[1,4],[2,3],[2,4]；任一列表为空或入参为空时返回空列表
     */
    public static <T> List<List<T>> descartes(List<List<T>> lists) {
        if (lists == null || lists.isEmpty()) {
            return new ArrayList<>();
        }
        List<List<T>> result = new ArrayList<>();
        // Seeding with one empty combination lets the first list produce one-element combinations.
        // With [[a],[b,c]] the seed becomes [a], then [a,b] and [a,c].
        result.add(Collections.<T>emptyList());
        for (List<T> list : lists) {
            if (list == null || list.isEmpty()) {
                return new ArrayList<>();
            }
            // The presized capacity equals the number of combinations added below. That count is
            // the product of all list sizes, so many large lists grow it very fast.
            List<List<T>> next = new ArrayList<>(result.size() * list.size());
            for (List<T> prefix : result) {
                for (T item : list) {
                    List<T> combination = new ArrayList<>(prefix.size() + 1);
                    combination.addAll(prefix);
                    combination.add(item);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }
}
