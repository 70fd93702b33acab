// Stand-in of the host platform (kd.bos): base of data entities.
package kd.bos.dataentity.entity;

/**
 * 数据实体基类。
 */
public abstract class DataEntityBase {

    /** 主键值 */
    public abstract Object getPkValue();
}
