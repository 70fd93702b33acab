// Stand-in of the host platform (kd.bos): map-backed data entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态对象：属性名到值的映射；引用属性的值是 DynamicObject，分录属性的值是 DynamicObjectCollection。
 */
public class DynamicObject extends DataEntityBase {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * 数值取 long；引用取其主键；空值为 0。
     */
    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** 属性不存在或为空时返回 null */
    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** 空值为 BigDecimal.ZERO */
    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** 空值为 false；"1"/"true" 为 true */
    public boolean getBoolean(String name) {
        Object value = values.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /**
     * Date 原样返回；"yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss" 字符串解析；数值为毫秒时间戳。
     */
    public Date getDate(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("property " + name + " is not a date: " + text, e);
        }
    }

    /** 引用属性的对象，空时返回 null */
    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new IllegalStateException("property " + name + " is not a reference: " + value);
    }

    /** 分录行，属性不存在时返回空集合 */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            return new DynamicObjectCollection();
        }
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        throw new IllegalStateException("property " + name + " is not an entry: " + value);
    }

    @Override
    public Object getPkValue() {
        // The key is always the "id" property in this stub, whereas the platform reads the
        // primary-key property that the entity type declares.
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
