// Stand-in of the host platform (kd.bos): algo context that builds in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 算法上下文：由输入创建数据集。
 */
public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /**
     * 合并各输入的行（字段以第一个输入为准），值按列类型转换。
     */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException(name + ": no input");
        }
        RowMeta meta = inputs[0].getRowMeta();
        int count = meta.getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            if (input.getRowMeta().getFieldCount() != count) {
                throw new IllegalArgumentException(name + ": inputs have different fields");
            }
            if (input.getValues() == null) {
                continue;
            }
            for (Object[] values : input.getValues()) {
                if (values == null || values.length != count) {
                    throw new IllegalArgumentException(name + ": row length " + (values == null ? 0 : values.length)
                            + " does not match fields " + meta);
                }
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = meta.getDataType(i).convert(values[i]);
                }
                rows.add(row);
            }
        }
        return new ListDataSet(name, meta, rows);
    }

    /**
     * Supports only iteration and close, while data sets in kd.bos also offer operations such as
     * filter, groupBy and join, which this stub leaves out.
     */
    private static class ListDataSet implements DataSet {

        private final String name;
        private final RowMeta meta;
        private final List<Object[]> rows;
        private boolean closed;

        ListDataSet(String name, RowMeta meta, List<Object[]> rows) {
            this.name = name;
            this.meta = meta;
            this.rows = Collections.unmodifiableList(rows);
        }

        @Override
        public Iterator<Row> iterator() {
            if (closed) {
                throw new IllegalStateException(name + ": data set is closed");
            }
            final Iterator<Object[]> it = rows.iterator();
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    final Object[] values = it.next();
                    return field -> {
                        int index = meta.getFieldIndex(field);
                        if (index < 0) {
                            throw new IllegalArgumentException(name + ": unknown field " + field);
                        }
                        return values[index];
                    };
                }
            };
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
