/*
 * Parses a formula item's input-model JSON text into an object that carries its expression string.
 * getInstance returns null for blank text, text that fails to parse, or a null parse result.
 */
package kd.tmc.cff.business.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 公式项科目的输入模型，形如 {"expression": "[101]+[102]"}
 */
public class InputModelSubjectFormulaDTO {

    /**
     * 公式表达式
     */
    private String expression;

    public InputModelSubjectFormulaDTO() {
    }

    /**
     * 解析预测项的输入模型
     *
     * @param inputModel 输入模型 JSON
     * @return 公式对象，输入为空或不是合法的 JSON 对象时为 null
     */
    public static InputModelSubjectFormulaDTO getInstance(String inputModel) {
        // Whitespace-only text counts as blank, so "   " returns null without calling the parser.
        if (inputModel == null || inputModel.trim().isEmpty()) {
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(inputModel);
        } catch (RuntimeException e) {
            return null;
        }
        // Guards against the parser returning no object.
        if (jsonObject == null) {
            return null;
        }
        InputModelSubjectFormulaDTO instance = new InputModelSubjectFormulaDTO();
        // A missing "expression" key still returns an instance, with a null expression. For
        // example, {} gives a non-null object whose expression is null.
        instance.setExpression(jsonObject.getString("expression"));
        return instance;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
