// Stand-in of the host platform (kd.bos): loads whole entity rows from the in-memory EntityStore.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据服务。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** 第一条满足条件的完整行，无则 null */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.select(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 满足条件的完整行 */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return EntityStore.select(entity, filters).toArray(new DynamicObject[0]);
    }
}
