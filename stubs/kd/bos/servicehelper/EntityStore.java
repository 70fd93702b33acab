// Stand-in of the host platform (kd.bos): in-memory entity data behind the service helpers (not host API).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 内存实体数据：{ "entity": [ {row}, ... ] }；行内的对象为引用（DynamicObject），对象数组为分录（DynamicObjectCollection）。
 */
public class EntityStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private EntityStore() {
    }

    /** 从 JSON 文件装载，替换全部数据 */
    public static void load(Path jsonFile) {
        try {
            loadJson(new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + jsonFile, e);
        }
    }

    /** 从 JSON 文本装载，替换全部数据 */
    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json);
        ENTITIES.clear();
        if (root == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : (JSONArray) entry.getValue()) {
                rows.add(toDynamicObject((JSONObject) row));
            }
            ENTITIES.put(entry.getKey(), rows);
        }
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    /** 实体的全部行，实体不存在时为空列表 */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = ENTITIES.get(entity);
        return rows == null ? Collections.<DynamicObject>emptyList() : rows;
    }

    /** 满足全部条件的行（filters 为空表示全部） */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            boolean matched = true;
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(row)) {
                        matched = false;
                        break;
                    }
                }
            }
            if (matched) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 沿点号属性取值，如 "org.number"；经过分录时每个分录行各得一个值，末端的分录展开为行。
     */
    public static List<Object> values(DynamicObject row, String property) {
        List<Object> result = new ArrayList<>();
        collect(row, property.trim().split("\\."), 0, result);
        return result;
    }

    private static void collect(Object current, String[] path, int index, List<Object> result) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) current) {
                collect(entryRow, path, index, result);
            }
        } else if (index == path.length) {
            result.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, result);
        } else {
            result.add(null);
        }
    }

    private static DynamicObject toDynamicObject(JSONObject json) {
        DynamicObject object = new DynamicObject();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            object.set(entry.getKey(), toValue(entry.getValue()));
        }
        return object;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toDynamicObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean rows = true;
            for (Object item : array) {
                rows &= item instanceof JSONObject;
            }
            if (rows) {
                DynamicObjectCollection entry = new DynamicObjectCollection();
                for (Object item : array) {
                    entry.add(toDynamicObject((JSONObject) item));
                }
                return entry;
            }
        }
        return value;
    }
}
