// Stand-in of the host platform (kd.bos): field names and data types of a data set.
package kd.bos.algo;

import java.util.Arrays;

/**
 * 行元数据：字段名与列类型按位置对应。
 */
public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames == null || dataTypes == null || fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("field names and data types must have the same length");
        }
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes.clone();
    }

    /**
     * 字段位置，不存在时返回 -1。
     */
    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public DataType getDataType(int index) {
        return dataTypes[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldNames) + Arrays.toString(dataTypes);
    }
}
