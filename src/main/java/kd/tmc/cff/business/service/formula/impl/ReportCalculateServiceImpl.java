/*
 * Recomputes formula and summary subjects in a report. calculateReportForPredictAnalyse groups the
 * in-scope rows by every dimension except the subject. For each group it calls calculateSubject
 * for each subject in the model's formula map and writes the results back to that group's rows.
 * calculateSubject resolves dependencies recursively. It uses computedMap, shared within one
 * group, as a memo, and a visiting set to stop cycles. Formula expressions are tokenised by
 * FormulaUtils.parseExpress and run through FormulaUtils.executeByFormulaEngine.
 */
package kd.tmc.cff.business.service.formula.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.FormulaUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.utils.NumberUtils;

/**
 * 报表公式计算服务
 */
public class ReportCalculateServiceImpl {

    /**
     * 对计算期间内的每个期间及其余维度的每个组合：公式项科目按其输入模型的表达式取其它科目的值计算，
     * 汇总项科目取下级之和，先算下级再算上级，结果写回报表中该科目的行
     */
    public void calculateReportForPredictAnalyse(ReportCalculateDTO calculateDTO) {
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = calculateDTO.getModelDTO().getFormulaMap();
        // An empty formula map leaves the report unchanged.
        if (formulaMap.isEmpty()) {
            return;
        }
        Long subjectDimId = calculateDTO.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        Long periodDimId = calculateDTO.getSystem().getMainDimensionByDimType(DimensionType.PERIOD).getId();
        Set<Long> periodScope = new HashSet<>(calculateDTO.getPeriodScope());
        // 按科目以外的维度组合分组，组内按科目取行
        Map<DimensionInfoBean, Map<Long, ReportDataDTO>> groupMap = new LinkedHashMap<>();
        for (ReportDataDTO dataDTO : calculateDTO.getReport().getReportDataList()) {
            DimensionInfoBean bean = dataDTO.getDimensionInfoBean();
            Object subjectId = bean.getMemberByDimensionId(subjectDimId);
            // Rows outside the period scope, or whose subject member is not a Long, are neither
            // used as inputs nor overwritten.
            if (!periodScope.contains(bean.getMemberByDimensionId(periodDimId)) || !(subjectId instanceof Long)) {
                continue;
            }
            // The group key is a copy of the row's dimensions with the subject removed, so rows
            // differing only in subject share one inner map keyed by subject id. A second row with
            // the same subject in a group replaces the first.
            DimensionInfoBean groupKey = bean.copy();
            groupKey.removeDimensionInfoIf(subjectDimId::equals);
            groupMap.computeIfAbsent(groupKey, k -> new HashMap<>()).put((Long) subjectId, dataDTO);
        }
        for (Map<Long, ReportDataDTO> subjectRowMap : groupMap.values()) {
            // A fresh computedMap per group keeps values from one dimension combination out of
            // another.
            Map<Long, BigDecimal> computedMap = new HashMap<>();
            for (Long subjectId : formulaMap.keySet()) {
                // Each top-level call gets a new visiting set, while computedMap ensures each
                // subject is computed at most once per group. Every formula subject therefore has
                // a value when the write-back runs.
                calculateSubject(subjectId, formulaMap, subjectRowMap, computedMap, new HashSet<>());
            }
            for (Map.Entry<Long, ReportDataDTO> rowEntry : subjectRowMap.entrySet()) {
                // Only rows of formula subjects are written; input subjects keep their values.
                if (formulaMap.containsKey(rowEntry.getKey())) {
                    rowEntry.getValue().setValue(computedMap.get(rowEntry.getKey()));
                }
            }
        }
    }

    /**
     * 计算科目值：非公式/汇总科目取行上的值(无行为0)；循环引用时取行上的值
     */
    private BigDecimal calculateSubject(Long subjectId, Map<Long, PredictionModelDTO.PredictionItem> formulaMap,
                                        Map<Long, ReportDataDTO> subjectRowMap, Map<Long, BigDecimal> computedMap,
                                        Set<Long> visiting) {
        if (computedMap.containsKey(subjectId)) {
            return computedMap.get(subjectId);
        }
        ReportDataDTO row = subjectRowMap.get(subjectId);
        // A missing row or a null value counts as 0.
        BigDecimal rowValue = CommonUtils.getValueIfNull(row == null ? null : row.getValue());
        PredictionModelDTO.PredictionItem item = formulaMap.get(subjectId);
        // Subjects outside the formula map return their row value. visiting.add fails when the
        // subject is already on the current path, which is a cycle, and the row value is used
        // instead of recursing. For example, with A = [B]+1 and B = [A]*2, computing A asks B, and
        // B reads A's row value.
        if (item == null || !visiting.add(subjectId)) {
            return rowValue;
        }
        BigDecimal value = rowValue;
        if (item.getPredictionInputType() == PredictionInputTypeEnum.SUMMARY_ITEM) {
            // A summary item is the sum of its children's computed values; its own row value is
            // ignored.
            value = BigDecimal.ZERO;
            for (PredictionModelDTO.PredictionItem child : item.getChildrenItem()) {
                value = value.add(calculateSubject(child.getSubjectId(), formulaMap, subjectRowMap, computedMap, visiting));
            }
        } else {
            // If the input model gives no formula DTO, or the expression fails to parse, the
            // subject keeps its row value.
            InputModelSubjectFormulaDTO formulaDTO = InputModelSubjectFormulaDTO.getInstance(item.getInputModel());
            FormulaUtils.ExpressionParser.ParseResult parseResult = formulaDTO == null ? null
                    : FormulaUtils.parseExpress(formulaDTO.getExpression());
            if (parseResult != null) {
                StringBuilder express = new StringBuilder();
                Map<String, Object> variableMap = new HashMap<>(8);
                for (String token : parseResult.getParsedQueue()) {
                    String inner = token.replace("[", "").replace("]", "");
                    // Only bracketed numeric tokens are subject references. They are rewritten as
                    // "x<id>" so the engine gets a plain identifier; for example,
                    // "[101]+([102]-2)" runs as "x101+(x102-2)" with x101 and x102 bound to
                    // computed values.
                    if (token.startsWith("[") && NumberUtils.isNumber(inner)) {
                        Long termSubjectId = Long.valueOf(inner);
                        variableMap.put("x" + termSubjectId, calculateSubject(termSubjectId, formulaMap, subjectRowMap,
                                computedMap, visiting));
                        express.append("x").append(termSubjectId);
                    } else {
                        express.append(token);
                    }
                }
                // A division error from the engine comes back as 0 and is stored as the value.
                value = new BigDecimal(FormulaUtils.executeByFormulaEngine(express.toString(), variableMap).toString());
            }
        }
        // Leaving the visiting set after computing lets a subject reached again by another path
        // take the memo value instead of being seen as a cycle.
        visiting.remove(subjectId);
        computedMap.put(subjectId, value);
        return value;
    }
}
