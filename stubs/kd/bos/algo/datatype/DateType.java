// Stand-in of the host platform (kd.bos): date column type; callers read DataType constants through it.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * 日期列类型。
 */
public class DateType extends DataType {

    protected DateType() {
        super("Date");
    }
}
