// Stand-in of the host platform (kd.bos): one row of a data set.
package kd.bos.algo;

/**
 * 数据集行。
 */
public interface Row {

    /** 按字段名取值（已按列类型转换） */
    Object get(String field);
}
