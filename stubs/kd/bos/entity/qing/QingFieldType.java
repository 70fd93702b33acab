// Stand-in of the host platform (kd.bos): field types of a Qing chart column.
package kd.bos.entity.qing;

/**
 * 轻分析字段类型。
 */
public enum QingFieldType {

    String(1),
    Number(2),
    Date(3);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
