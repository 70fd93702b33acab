// Stand-in of the host platform (kd.bos): JSON deserialization (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * 序列化工具。
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
