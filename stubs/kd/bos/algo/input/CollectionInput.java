// Stand-in of the host platform (kd.bos): an in-memory collection of rows as data set input.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * 集合输入：每个 Object[] 按 RowMeta 字段顺序给出一行。
 */
public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final Collection<Object[]> values;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Collection<Object[]> getValues() {
        return values;
    }
}
