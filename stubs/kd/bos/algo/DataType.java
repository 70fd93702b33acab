// Stand-in of the host platform (kd.bos): column data type of an algo data set.
package kd.bos.algo;

import java.math.BigDecimal;

/**
 * 数据集列类型：把写入的值转换为列类型的值。
 */
public class DataType {

    /** 字符串列：非空值取 toString */
    public static final DataType StringType = new DataType("String");

    /** 数值列：Number/String 转为 BigDecimal（经 toString，保持十进制精确值） */
    public static final DataType BigDecimalType = new DataType("BigDecimal");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 把值转换为本类型的值，null 保持 null。
     */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (this == StringType) {
            return value.toString();
        }
        if (this == BigDecimalType) {
            if (value instanceof BigDecimal) {
                return value;
            }
            if (value instanceof Number || value instanceof CharSequence) {
                return new BigDecimal(value.toString().trim());
            }
            throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to BigDecimal: " + value);
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
