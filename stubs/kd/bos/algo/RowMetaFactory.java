// Stand-in of the host platform (kd.bos): creates row metas.
package kd.bos.algo;

/**
 * 行元数据工厂。
 */
public class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames, dataTypes);
    }
}
