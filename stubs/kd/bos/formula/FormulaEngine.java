// Stand-in of the host platform (kd.bos): formula engine on commons-jexl3 with exact BigDecimal arithmetic.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlOperator;
import org.apache.commons.jexl3.MapContext;

/**
 * 公式引擎：数值一律按 BigDecimal 计算（+ - * 精确，除法用 DECIMAL128），未定义变量报错。
 */
public class FormulaEngine {

    private static final Pattern VARIABLE = Pattern.compile("\\[[^\\[\\]]*]");

    private static final JexlEngine ENGINE = new JexlBuilder()
            .arithmetic(new DecimalArithmetic(true, MathContext.DECIMAL128, -1))
            .strict(true)
            .silent(false)
            .safe(false)
            .cache(256)
            .create();

    private FormulaEngine() {
    }

    /**
     * 表达式中带方括号的变量，去重、按出现顺序，保留方括号；如 "[240]+[600]/[240]" 得 {"[240]","[600]"}。
     */
    public static String[] extractVariables(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            return new String[0];
        }
        Set<String> variables = new LinkedHashSet<>();
        Matcher matcher = VARIABLE.matcher(expr);
        while (matcher.find()) {
            variables.add(matcher.group());
        }
        return variables.toArray(new String[0]);
    }

    /**
     * 计算表达式；数值结果为 BigDecimal，条件表达式结果为 Boolean。
     */
    public static Object execute(String expr, Map<String, Object> variables) {
        MapContext context = new MapContext();
        if (variables != null) {
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                context.set(entry.getKey(), entry.getValue());
            }
        }
        Object result = ENGINE.createExpression(expr).evaluate(context);
        return result instanceof Number ? toDecimal((Number) result) : result;
    }

    /** 数值转为十进制精确值（浮点数经其字符串形式） */
    private static BigDecimal toDecimal(Number number) {
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    /**
     * 两个数值操作数时按 BigDecimal 计算，其余交给 JEXL 默认算术（如字符串拼接）。
     */
    private static class DecimalArithmetic extends JexlArithmetic {

        DecimalArithmetic(boolean strict, MathContext context, int scale) {
            super(strict, context, scale);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
            return new DecimalArithmetic(strict, context, scale);
        }

        private static boolean numbers(Object left, Object right) {
            return left instanceof Number && right instanceof Number;
        }

        @Override
        public Object add(Object left, Object right) {
            return numbers(left, right) ? toDecimal((Number) left).add(toDecimal((Number) right)) : super.add(left, right);
        }

        @Override
        public Object subtract(Object left, Object right) {
            return numbers(left, right) ? toDecimal((Number) left).subtract(toDecimal((Number) right)) : super.subtract(left, right);
        }

        @Override
        public Object multiply(Object left, Object right) {
            return numbers(left, right) ? toDecimal((Number) left).multiply(toDecimal((Number) right)) : super.multiply(left, right);
        }

        @Override
        public Object divide(Object left, Object right) {
            if (numbers(left, right)) {
                return toDecimal((Number) left).divide(toDecimal((Number) right), MathContext.DECIMAL128);
            }
            return super.divide(left, right);
        }

        @Override
        public boolean equals(Object left, Object right) {
            return numbers(left, right) ? toDecimal((Number) left).compareTo(toDecimal((Number) right)) == 0 : super.equals(left, right);
        }

        @Override
        protected int compare(Object left, Object right, JexlOperator operator) {
            return numbers(left, right) ? toDecimal((Number) left).compareTo(toDecimal((Number) right)) : super.compare(left, right, operator);
        }
    }
}
