/*
 * Lists the four arithmetic operators and both brackets, each carrying the single-character symbol
 * that getSymbol returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 公式运算符号
 */
public enum FormulaSymbolEnum {

    ADD("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
