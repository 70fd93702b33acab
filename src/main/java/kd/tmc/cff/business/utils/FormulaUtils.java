/*
 * Formula helpers for expressions whose variables are written as "[...]". executeByFormulaEngine
 * wraps FormulaEngine.execute and turns arithmetic failures into zero. parseExpress tokenises an
 * expression through ExpressionParser into a queue of operators, parentheses, numbers and
 * bracketed variables, which ReportCalculateServiceImpl walks to substitute subject values.
 * parseSymbols is a separate, non-validating scan that collects the binary operators joining
 * top-level terms.
 */
package kd.tmc.cff.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 公式工具：公式执行与公式拆分
 */
public class FormulaUtils {

    private static final Log logger = LogFactory.getLog(FormulaUtils.class);

    private FormulaUtils() {
    }

    /**
     * 使用公式引擎执行表达式，variableMap 提供表达式中变量的取值；除数为0时该值取0
     */
    public static Object executeByFormulaEngine(String express, Map<String, Object> variableMap) {
        try {
            return FormulaEngine.execute(express, variableMap);
        } catch (RuntimeException e) {
            // The whole cause chain is walked, so an ArithmeticException wrapped at any depth is
            // found. Any ArithmeticException yields 0, and other runtime exceptions are rethrown
            // unchanged.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof ArithmeticException) {
                    logger.warn("公式{}除数为0，取值为0，变量：{}", express, variableMap);
                    return BigDecimal.ZERO;
                }
            }
            throw e;
        }
    }

    /**
     * 拆分公式为运算符、数字与"[...]"变量组成的队列；公式为空或不合法时返回null
     * 例："[101]+([102]-2)*[103]" -> [101] + ( [102] - 2 ) * [103]
     */
    public static ExpressionParser.ParseResult parseExpress(String express) {
        return new ExpressionParser(express).parse();
    }

    /**
     * 获取连接顶层各项的二元运算符（按出现顺序），括号内的运算符与一元正负号不计入
     * 例："[A]+[B]-[C]" -> ["+","-"]；"([A]+[B])*[C]" -> ["*"]
     */
    public static List<String> parseSymbols(String express) {
        List<String> symbols = new ArrayList<>();
        if (express == null || express.trim().isEmpty()) {
            return symbols;
        }
        // depth counts open parentheses. afterOperand records whether the last top-level item was
        // an operand, so a sign at the start or after another operator counts as unary and is
        // skipped; for example, "-[A]+[B]" gives ["+"] and "[A]*-[B]" gives ["*"].
        int depth = 0;
        boolean afterOperand = false;
        int length = express.length();
        for (int i = 0; i < length; i++) {
            char c = express.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '[') {
                // 变量整体视为一个运算项
                int end = express.indexOf(']', i + 1);
                // An unclosed "[" ends the scan, with the rest of the string treated as one
                // variable.
                i = end < 0 ? length : end;
                if (depth == 0) {
                    afterOperand = true;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // A ")" that returns to top level closes a term, so the operator after it is
                // binary. Parentheses are not checked for balance here.
                if (depth == 0) {
                    afterOperand = true;
                }
            } else if (ExpressionParser.isOperator(c)) {
                if (depth == 0) {
                    if (afterOperand) {
                        symbols.add(String.valueOf(c));
                    }
                    afterOperand = false;
                }
            } else if (depth == 0) {
                afterOperand = true;
            }
        }
        return symbols;
    }

    /**
     * 公式拆分器
     */
    public static class ExpressionParser {

        /**
         * Both scanners recognise only these four operators.
         */
        private static final String OPERATORS = "+-*/";

        private final String express;

        ExpressionParser(String express) {
            this.express = express;
        }

        static boolean isOperator(char c) {
            return OPERATORS.indexOf(c) >= 0;
        }

        /**
         * 按顺序拆分公式；为空、含非法字符或括号不匹配时返回null
         */
        ParseResult parse() {
            if (express == null || express.trim().isEmpty()) {
                return null;
            }
            Queue<String> queue = new LinkedList<>();
            int depth = 0;
            int length = express.length();
            int i = 0;
            while (i < length) {
                char c = express.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (isOperator(c)) {
                    // Signs are queued whether they are unary or binary; the formula engine
                    // decides their meaning.
                    queue.add(String.valueOf(c));
                    i++;
                } else if (c == '(') {
                    depth++;
                    queue.add("(");
                    i++;
                } else if (c == ')') {
                    depth--;
                    // A ")" with no matching "(" fails immediately.
                    if (depth < 0) {
                        return null;
                    }
                    queue.add(")");
                    i++;
                } else if (c == '[') {
                    int end = express.indexOf(']', i + 1);
                    if (end < 0) {
                        return null;
                    }
                    String inner = express.substring(i + 1, end);
                    // An empty "[ ]" or a nested "[" is invalid. A valid variable is queued with
                    // its brackets, for example "[101]".
                    if (inner.trim().isEmpty() || inner.indexOf('[') >= 0) {
                        return null;
                    }
                    queue.add(express.substring(i, end + 1));
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int end = skipDigits(i);
                    // A decimal point must be followed by digits: "2.5" is one token, while "2."
                    // returns null. A leading "." falls to the last branch and also returns null.
                    if (end < length && express.charAt(end) == '.') {
                        int fractionEnd = skipDigits(end + 1);
                        if (fractionEnd == end + 1) {
                            return null;
                        }
                        end = fractionEnd;
                    }
                    queue.add(express.substring(i, end));
                    i = end;
                } else {
                    // Any other character outside brackets, such as a letter, makes the whole
                    // expression invalid.
                    return null;
                }
            }
            // A "(" left open at the end returns null.
            if (depth != 0) {
                return null;
            }
            return new ParseResult(queue);
        }

        /**
         * Returns the index of the first non-digit at or after from, or the string length.
         */
        private int skipDigits(int from) {
            int i = from;
            while (i < express.length() && Character.isDigit(express.charAt(i))) {
                i++;
            }
            return i;
        }

        /**
         * 拆分结果
         */
        public static class ParseResult {

            /**
             * Tokens are queued in source order, and callers iterate the queue in that order.
             */
            private final Queue<String> parsedQueue;

            ParseResult(Queue<String> parsedQueue) {
                this.parsedQueue = parsedQueue;
            }

            /**
             * 按顺序排列的公式单元
             */
            public Queue<String> getParsedQueue() {
                return parsedQueue;
            }
        }
    }
}
