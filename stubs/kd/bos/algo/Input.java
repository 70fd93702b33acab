// Stand-in of the host platform (kd.bos): a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.util.Collection;

/**
 * 数据集输入。
 */
public interface Input {

    RowMeta getRowMeta();

    /** 按 RowMeta 字段顺序排列的行值 */
    Collection<Object[]> getValues();
}
