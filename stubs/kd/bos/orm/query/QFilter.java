// Stand-in of the host platform (kd.bos): query filter evaluated against in-memory rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

/**
 * 查询条件：property cp value，可用 and 追加条件。
 * cp 支持 "=", "!=", ">", ">=", "<", "<=", "in", "not in"；property 可带点号穿过引用和分录。
 */
public class QFilter {

    private static final List<String> COMPARES = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "not in");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String compare = cp == null ? null : cp.trim().toLowerCase();
        // Only the eight compares listed above are accepted; any other, such as "like", throws
        // IllegalArgumentException in this stub, while the platform's QFilter also accepts "like".
        if (!COMPARES.contains(compare)) {
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        this.property = property;
        this.cp = compare;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * 本条件及所有 and 条件都成立时为 true；穿过分录时任一分录行满足即可。
     */
    public boolean test(DynamicObject row) {
        boolean matched = false;
        for (Object found : EntityStore.values(row, property)) {
            if (matches(found)) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object found) {
        if (found instanceof DynamicObject && !(value instanceof DynamicObject)) {
            found = ((DynamicObject) found).getPkValue();
        }
        switch (cp) {
            case "=":
                return same(found, value);
            case "!=":
                return !same(found, value);
            case "in":
                return inValues(found);
            case "not in":
                return !inValues(found);
            default:
                Integer result = compare(found, value);
                if (result == null) {
                    return false;
                }
                if (">".equals(cp)) {
                    return result > 0;
                }
                if (">=".equals(cp)) {
                    return result >= 0;
                }
                return "<".equals(cp) ? result < 0 : result <= 0;
        }
    }

    private boolean inValues(Object found) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            values = list;
        } else {
            throw new IllegalArgumentException("\"" + cp + "\" needs a collection or an array: " + value);
        }
        for (Object item : values) {
            if (same(found, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) left).getPkValue(), ((DynamicObject) right).getPkValue());
        }
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return toBoolean(left) == toBoolean(right);
        }
        Integer result = compare(left, right);
        return result != null ? result == 0 : left.equals(right);
    }

    private static boolean toBoolean(Object value) {
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** 数值按值、日期与日期字符串按时间比较；不可比较时返回 null */
    private static Integer compare(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = toDecimal(left);
            BigDecimal r = toDecimal(right);
            return l == null || r == null ? null : l.compareTo(r);
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = toDate(left);
            Date r = toDate(right);
            return l == null || r == null ? null : l.compareTo(r);
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return null;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter filter : ands) {
            text.append(" and ").append(filter);
        }
        return text.toString();
    }
}
