// Stand-in of the host platform (kd.bos): loads entity rows from the in-memory EntityStore.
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
        // No cache here: each call reads the in-memory store, unlike the platform's cached load.
        List<DynamicObject> rows = EntityStore.select(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 满足条件的行，只含 id 与所选属性（逗号分隔；引用与分录整体带出） */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.select(entity, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DynamicObject();
            result[i].set("id", rows.get(i).get("id"));
            for (String property : selectProperties.split(",")) {
                result[i].set(property.trim(), rows.get(i).get(property.trim()));
            }
        }
        return result;
    }
}
