/*
 * Wraps fastjson to turn JSON text into objects and back. It also reads one compressed list: the
 * text is Base64-decoded, gunzipped into a byte buffer, read as UTF-8 and parsed as a JSON array.
 * The blank checks make empty input give null for a single object but an empty mutable list for a
 * list, so callers of deCompressList need no null check.
 */
package kd.tmc.cff.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;

/**
 * 序列化工具（fastjson）
 */
public class CffSerializeUtil {

    private CffSerializeUtil() {
    }

    /**
     * JSON 反序列化为对象；null或空白返回null
     */
    public static <T> T deserialize(String json, Class<T> clazz) {
        if (isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * JSON 反序列化为对象；null或空白返回null
     */
    public static <T> T deserializeJson(String json, Class<T> clazz) {
        return deserialize(json, clazz);
    }

    /**
     * 对象序列化为 JSON
     */
    public static String serializeJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * 解压列表：Base64 -> GZIP -> UTF-8 JSON数组；null或空白返回空列表
     */
    public static <T> List<T> deCompressList(String data, Class<T> clazz) {
        if (isBlank(data)) {
            return new ArrayList<>();
        }
        // trim() removes surrounding whitespace such as a trailing newline; Base64.getDecoder()
        // still throws IllegalArgumentException on any other character outside its alphabet.
        byte[] compressed = Base64.getDecoder().decode(data.trim());
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4 KB chunks until read returns -1 at the end of the gzip data, so the whole
            // payload is collected before it is parsed.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8), clazz);
        } catch (IOException e) {
            // An IOException, including one from a payload that is not valid gzip, surfaces as
            // IllegalArgumentException, the same type the Base64 step throws.
            throw new IllegalArgumentException("deCompressList error: " + e.getMessage(), e);
        }
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
