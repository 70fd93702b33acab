// Stand-in of the host platform (kd.bos): queries over the in-memory EntityStore.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * 查询满足全部条件的行，只含所选字段（逗号分隔；点号字段以原名为键）。
     * 引用取主键；字段经过分录时每个分录行各出一行。
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : EntityStore.select(entity, filters)) {
            List<List<Object>> columns = new ArrayList<>(fields.size());
            int count = 1;
            for (String field : fields) {
                List<Object> values = EntityStore.values(row, field);
                columns.add(values);
                count = Math.max(count, values.size());
            }
            for (int i = 0; i < count; i++) {
                DynamicObject item = new DynamicObject();
                for (int f = 0; f < fields.size(); f++) {
                    List<Object> values = columns.get(f);
                    Object value = values.isEmpty() ? null : values.get(Math.min(i, values.size() - 1));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    item.set(fields.get(f), value);
                }
                result.add(item);
            }
        }
        return result;
    }
}
