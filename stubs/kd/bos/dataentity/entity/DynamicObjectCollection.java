// Stand-in of the host platform (kd.bos): rows of an entry (or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 动态对象集合（分录行或查询结果）。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
        super();
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
