/*
 * Computes the funds-gap value for a chart metric by building the expression "outflow − inflow −
 * (configured expression)" and evaluating it with the formula engine. The inflow and outflow terms
 * cover the model's stock in/out and formula-term subjects. One branch keys the terms by dimension
 * combinations when multi-dimensional compute is on; the other keys them by subject id. Both
 * branches expand formula items, fetch amounts from three sources (prediction business data,
 * in/out collect and opening amounts), and sum them into variables x0, x1 and so on.
 * getFlowExpress writes INFLOWn/OUTFLOWn entries into the shared source map, so it must run before
 * the formula items are expanded from that map. When cash flow is considered, the capital floor is
 * added at the end.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseDimensionGroupDataDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.FormulaUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 《资金缺口》的业务指标realValue的计算
 */
public class FundsGapsBizMetricQingDataServiceImpl extends BaseBizMetricQingDataService {

    private static final Log logger = LogFactory.getLog(FundsGapsBizMetricQingDataServiceImpl.class);

    @Override
    public Pair<UseTypeEnum, Integer> getUseTypeAndIndex() {
        return  Pair.of(UseTypeEnum.TOTAL_FUNDS_GAPS, 3);
    }

    @Override
    public BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO,
                                                FundPlanSystem system,
                                                PredictionModelDTO modelDTO,
                                                AnalyseTplChartMetricDTO metricDTO) {
        // 初始化币种对应的汇率
        Map<Object, BigDecimal> exchangeRate = initExchangeRate(queryDTO, system);
        List<PredictionModelDTO.PredictionItem> predictionItemList = modelDTO.getPredictionItemList();
        // Stock in/out subjects feed the prediction-data query. For prediction-record queries this
        // set is replaced by the last-level stock in/out subjects.
        Set<Long> predictSubjectIds = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.isStockInOut(i.getPredictionInputType()))
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());
        // 预测记录查询时，取最末级的存量收支科目
        if (queryDTO.isPredictionRecord()) {
            predictSubjectIds = PredictionRecordHelper.getLastLevelStockInOutSubjectIds(modelDTO, system);
        }
        // Period-begin subjects are the only ones looked up in opening-amount data.
        Set<Long> predictPeriodIds = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.isPeriodBegin(i.getPredictionInputType()))
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());
        // 查询更新的内容到本次使用的内容中
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, modelDTO, system);
        // Built after the subject update call, unlike the two id sets above. It covers formula and
        // summary terms. If a subject appears twice, the first item is kept.
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.isFormulaOrSummaryTerm(i.getPredictionInputType()))
                .collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, Function.identity(), (a, b) -> a));
        ChartSeriesEntryDimInfoDTO dataSetting = metricDTO.getDataSetting();
        // Without a data setting the result is zero. The exchange rates and the subject update
        // above have still run.
        if (EmptyUtil.isEmpty(dataSetting)) {
            return BigDecimal.ZERO;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Subject id to flow type from the main subject dimension. A duplicate member id keeps its
        // first flow type.
        Map<Long, FlowType> flowTypeMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType, (a, b) -> a));
        // Inflow terms take only items whose subject has flow type IN and whose input type is
        // exactly STOCK_IN_OUT or FORMULA_TERM. Summary terms and subjects with no account member
        // are left out. A subject listed twice in the model appears twice here.
        List<Long> inFlowStockOrFormulaSubjectIds = modelDTO.getPredictionItemList().stream()
                .filter(i -> {
                    FlowType flowType = flowTypeMap.get(i.getSubjectId());
                    if (EmptyUtil.isEmpty(flowType)) {
                        return false;
                    }
                    return flowType == FlowType.IN;})
                .filter(v -> v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT || v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM)
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
        // Same selection as above for subjects with flow type OUT.
        List<Long> outFlowStockOrFormulaSubjectIds = modelDTO.getPredictionItemList().stream()
                .filter(i -> {
                    FlowType flowType = flowTypeMap.get(i.getSubjectId());
                    if (EmptyUtil.isEmpty(flowType)) {
                        return false;
                    }
                    return flowType == FlowType.OUT;})
                .filter(v -> v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT|| v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM)
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
        //判断是否进行多维计算
        BigDecimal metricValue;
        if (dataSetting.isMultiDimCompute()) {
            String express = dataSetting.getExpress();
            List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dataSetting.getDimComputeInfo();
            // Maps each compute name to the dimension/member pairs of its combination. A pair is
            // kept only when both ids are non-empty. Entries with a null list are skipped, and an
            // empty list yields an empty bean. toMap has no merge function, so two entries with
            // the same compute name throw IllegalStateException.
            Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap = dimComputeInfo.stream()
                    .filter(i -> Objects.nonNull(i.getDimCombinaList()))
                    .collect(Collectors.toMap(ChartSeriesEntryDimComputeDTO::getComputeName, dimComputeDTO -> {
                        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                        List<ChartSeriesEntryDimCombinaDTO> dimCombinaList = dimComputeDTO.getDimCombinaList();
                        if (EmptyUtil.isEmpty(dimCombinaList)) {
                            return dimensionInfoBean;
                        }
                        for (ChartSeriesEntryDimCombinaDTO combinaDTO : dimCombinaList) {
                            if (!EmptyUtil.isEmpty(combinaDTO.getDimId()) && !EmptyUtil.isEmpty(combinaDTO.getMemberId())) {
                                dimensionInfoBean.addDimensionInfo(combinaDTO.getDimId(), combinaDTO.getMemberId());
                            }
                        }
                        return dimensionInfoBean;
                    }));
            // getFlowExpress appends the i-th parsed symbol after the flow group built from the
            // i-th compute entry.
            List<String> symbols = FormulaUtils.parseSymbols(express);
            // Adds INFLOW0, INFLOW1… keys to sourceDimensionInfoBeanMap and returns their
            // bracketed sum. The outflow call does the same with OUTFLOW keys.
            String inFlowExpress = getFlowExpress(dimComputeInfo, subjectDim, inFlowStockOrFormulaSubjectIds, sourceDimensionInfoBeanMap, symbols, "INFLOW");
            String outFlowExpress = getFlowExpress(dimComputeInfo, subjectDim, outFlowStockOrFormulaSubjectIds, sourceDimensionInfoBeanMap, symbols, "OUTFLOW");
            // 拼接为：流出 - 流入 - (原表达式)
            if (EmptyUtil.isNoEmpty(express)) {
                // With configured "[A]+[B]", inflow "(I)" and outflow "(O)", the result is
                // "(O)-(I)-([A]+[B])". A flow part is prepended only when its subject list is
                // non-empty, and the minus only when something follows it.
                express = "(" + express + ")";
            }
            if (EmptyUtil.isNoEmpty(inFlowStockOrFormulaSubjectIds)) {
                express = EmptyUtil.isEmpty(express) ? inFlowExpress : inFlowExpress + "-" + express;
            }
            if (EmptyUtil.isNoEmpty(outFlowStockOrFormulaSubjectIds)) {
                express = EmptyUtil.isEmpty(express) ? outFlowExpress : outFlowExpress + "-" + express;
            }
            // Filled by the next call with every combination the expanded expression refers to;
            // its keys drive the variable substitution below.
            Map<String, DimensionInfoBean> allDimensionInfoBeanMap = new HashMap<>(dimComputeInfo.size());
            // 展开公式项，收集参与计算的维度组合，并返回更新后的表达式
            String expressUpdated = fillMultiDimAndReturnUpdateExpress(allDimensionInfoBeanMap, sourceDimensionInfoBeanMap,
                    formulaMap, subjectDim.getId(), express);
            List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
            // 预测记录查询的分支
            if (queryDTO.isPredictionRecord()) {
                // Prediction-record queries read all amounts through a single prediction-record
                // query; other queries fetch prediction and opening data separately.
                List<AnalyseDimensionGroupDataDTO> predictionAnalyseDimensionGroupDataListByDimensionScope = getPredictionAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, metricDTO, allDimensionInfoBeanMap, predictSubjectIds, predictPeriodIds, exchangeRate);
                allData.addAll(predictionAnalyseDimensionGroupDataListByDimensionScope);
            } else {
                // 预测数据
                List<AnalyseDimensionGroupDataDTO> predictDataDimAmountMap = getAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, metricDTO, allDimensionInfoBeanMap, predictSubjectIds, exchangeRate);
                // 期初数据
                List<AnalyseDimensionGroupDataDTO> periodBeginDimAmountMap = getAnalyseDimensionGroupDataListByPeriodBeginDimensionScope(system, queryDTO, metricDTO, allDimensionInfoBeanMap, predictPeriodIds, exchangeRate);
                allData.addAll(predictDataDimAmountMap);
                allData.addAll(periodBeginDimAmountMap);
            }
            // Results are grouped by data type. If one type comes back twice, only the first group
            // is used.
            Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream()
                    .collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
            AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
            AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
            AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");
            Map<String, Object> variableMap = new HashMap<>(8);
            int idx = 0;
            // 遍历所有维度组合，替换为变量符号并累加各来源的金额
            for (Map.Entry<String, DimensionInfoBean> dimEntry:allDimensionInfoBeanMap.entrySet()) {
                // Symbols are numbered in map iteration order. Any order works, because each key
                // is replaced in the expression together with its own amount.
                String symbol = "x" + idx++;
                // The closing bracket is part of the pattern, so "[INFLOW1]" never matches inside
                // "[INFLOW10]".
                expressUpdated = expressUpdated.replace("[" + dimEntry.getKey() + "]", symbol);
                // 初始为0
                variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
                // 各数据来源的金额累加
                if (EmptyUtil.isNoEmpty(predictDataFromBizData)) {
                    // Amounts for the same combination are summed across sources. For example, 100
                    // from business data, 50 from in/out collect and 20 opening gives 170.
                    BigDecimal predictAmt = predictDataFromBizData.getDataMap().get(dimEntry.getValue());
                    if (predictAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(predictAmt)));
                    }
                }
                if (EmptyUtil.isNoEmpty(predictDataFromInoutCollect)) {
                    BigDecimal predictAmt = predictDataFromInoutCollect.getDataMap().get(dimEntry.getValue());
                    if (predictAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(predictAmt)));
                    }
                }
                if (EmptyUtil.isNoEmpty(periodBeginGroupData)) {
                    BigDecimal periodBeginAmt = periodBeginGroupData.getDataMap().get(dimEntry.getValue());
                    if (periodBeginAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(periodBeginAmt)));
                    }
                }
            }
            // 去除表达式中剩余的[]
            expressUpdated = expressUpdated.replaceAll("\\[", "").replaceAll("]", "");
            // 走公式计算
            Object result = executeByFormulaEngine(expressUpdated, variableMap);
            // The engine result is converted through its string form.
            metricValue = new BigDecimal(result.toString());
        } else {
            // 表达式
            String express = dataSetting.getExpress();
            // 表达式中的科目
            String[] values = FormulaEngine.extractVariables(express);
            // The variables of the configured expression are taken as subject ids. A variable that
            // is not a number makes Long.valueOf throw NumberFormatException.
            List<Long> subjectIds = new ArrayList<>(16);
            if (EmptyUtil.isNoEmpty(values)){
                for (String expressUnit : values) {
                    expressUnit = expressUnit.replaceAll("\\[", "").replaceAll("]", "");
                    subjectIds.add(Long.valueOf(expressUnit));
                }
            }
            // Both builders start with "(". The trailing "+" is removed only if a term was
            // appended, so inflow subjects 11 and 12 give "([11]+[12])".
            StringBuilder inFlowBuilder = new StringBuilder("(");
            StringBuilder outFlowBuilder = new StringBuilder("(");
            for (Long subjectId : inFlowStockOrFormulaSubjectIds) {
                inFlowBuilder.append("[").append(subjectId).append("]").append("+");
                subjectIds.add(subjectId);
            }
            for (Long subjectId : outFlowStockOrFormulaSubjectIds) {
                outFlowBuilder.append("[").append(subjectId).append("]").append("+");
                subjectIds.add(subjectId);
            }
            if (inFlowBuilder.length() > 1) {
                inFlowBuilder.deleteCharAt(inFlowBuilder.length() - 1);
            }
            if (outFlowBuilder.length() > 1) {
                outFlowBuilder.deleteCharAt(outFlowBuilder.length() - 1);
            }
            inFlowBuilder.append(")");
            outFlowBuilder.append(")");
            // 拼接为：流出 - 流入 - (原表达式)
            if (EmptyUtil.isNoEmpty(express)) {
                express = "(" + express + ")";
            }
            if (EmptyUtil.isNoEmpty(inFlowStockOrFormulaSubjectIds)) {
                express = EmptyUtil.isEmpty(express) ? inFlowBuilder.toString() : inFlowBuilder + "-" + express;
            }
            if (EmptyUtil.isNoEmpty(outFlowStockOrFormulaSubjectIds)) {
                express = EmptyUtil.isEmpty(express) ? outFlowBuilder.toString() : outFlowBuilder + "-" + express;
            }
            // Filled with the subjects the expanded expression uses.
            List<Long> allSubjects = new ArrayList<>(subjectIds.size());
            // 获取更新计算公式后的公式
            String expressUpdated = fillAllSubjectsAndReturnUpdateExpress(allSubjects, subjectIds, formulaMap, express);
            // When no subject takes part, zero is returned before any query. The capital floor is
            // not added in this case.
            if (EmptyUtil.isEmpty(allSubjects)) {
                return BigDecimal.ZERO;
            }
            // 参与计算的科目
            List<Long> predictIds = allSubjects.stream().filter(predictSubjectIds::contains).collect(Collectors.toList());
            // Only period-begin subjects are looked up in opening amounts, and only stock in/out
            // subjects in prediction data.
            List<Long> periodSubjectIds = allSubjects.stream().filter(predictPeriodIds::contains).collect(Collectors.toList());
            List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
            // 预测记录查询的分支
            if (queryDTO.isPredictionRecord()) {
                // Null id lists are turned into empty sets before the prediction-record query.
                List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getPredictionAnalyseDimensionGroupDataListBySubjectId(queryDTO, system, CommonUtils.getEmptySetIfNull(predictIds), CommonUtils.getEmptySetIfNull(periodSubjectIds), exchangeRate);
                allData.addAll(predictAmtByParam);
            } else {
                // 预测数据
                List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getAnalyseDimensionGroupDataListBySubjectId(queryDTO, system, predictIds, exchangeRate);
                // 期初数据（期初）
                List<AnalyseDimensionGroupDataDTO> periodBeginAmtByParam = getAnalyseDimensionGroupDataListByPeriodBeginSubjectId(queryDTO, system, periodSubjectIds, exchangeRate);
                allData.addAll(predictAmtByParam);
                allData.addAll(periodBeginAmtByParam);
            }
            // Duplicate data types keep the first group, as in the multi-dimensional branch.
            Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream()
                    .collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
            AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
            AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
            AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");
            Map<String,Object> variableMap = new HashMap<>(8);
            int idx = 0;
            // 遍历所有科目，将科目值入参
            for (Long subjectId : allSubjects) {
                String symbol = "x" + idx++;
                // "\[12]" cannot match "[123]" because of the closing bracket. A subject listed
                // twice gets a second symbol that no longer occurs in the expression.
                expressUpdated = expressUpdated.replaceAll("\\[" + subjectId + "]", symbol);
                // The lookup key holds only the subject dimension, so amounts are matched on
                // subject alone.
                DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(subjectId));
                // 初始为0
                variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
                // 各数据来源的金额累加
                if (EmptyUtil.isNoEmpty(predictDataFromBizData)) {
                    BigDecimal predictAmt = predictDataFromBizData.getDataMap().get(dimensionInfoBean);
                    if (predictAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(predictAmt)));
                    }
                }
                if (EmptyUtil.isNoEmpty(predictDataFromInoutCollect)) {
                    BigDecimal predictAmt = predictDataFromInoutCollect.getDataMap().get(dimensionInfoBean);
                    if (predictAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(predictAmt)));
                    }
                }
                if (EmptyUtil.isNoEmpty(periodBeginGroupData)) {
                    BigDecimal periodBeginAmt = periodBeginGroupData.getDataMap().get(dimensionInfoBean);
                    if (periodBeginAmt != null) {
                        variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(periodBeginAmt)));
                    }
                }
            }
            // 去除表达式中剩余的[]
            expressUpdated = expressUpdated.replaceAll("\\[", "").replaceAll("]", "");
            // 走公式计算
            Object result = executeByFormulaEngine(expressUpdated, variableMap);
            metricValue = new BigDecimal(result.toString());
        }
        // The capital floor is added to the gap in both branches. It is converted from the base
        // unit to the query's amount unit, and the base unit is also used when the query's unit is
        // unknown.
        if (metricDTO.isConsiderCashFlow()) {
            // 获取现金资产里面设置的资金底线数据
            CashSettingDefineEntryDTO cashSetting = getCashSettingByOrgId(queryDTO);
            // 考虑资金底线时，缺口加上资金底线，资金底线需从元转换为查询的金额单位
            BigDecimal capitalFloor = AmountUtil.convert(AmountUnitEnum.ONE,
                    CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()), AmountUnitEnum.ONE),
                    cashSetting.getCapitalFloor());
            metricValue = metricValue.add(capitalFloor);
        }
        return metricValue;
    }

    /**
     * Builds one bracketed sum per distinct non-subject dimension combination. Each flow subject
     * in that combination gets a key flowName+index, and each key is stored in
     * sourceDimensionInfoBeanMap with the subject added to the combination. The groups are joined
     * with the configured symbols.
     */
    private String getFlowExpress(List<ChartSeriesEntryDimComputeDTO> dimComputeInfo,
                                  Dimension subjectDim,
                                  List<Long> flowSubjectIds,
                                  Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap,
                                  List<String> symbols,
                                  String flowName) {
        // 按不含科目的维度组合去重
        Set<DimensionInfoBean> distinctKey = new HashSet<>(8);
        StringBuilder flowBuilder = new StringBuilder();
        int index = 0;
        // Index i is also used to pick the symbol, so compute entries and symbols must line up by
        // position.
        for (int i = 0; i < dimComputeInfo.size(); i++) {
            ChartSeriesEntryDimComputeDTO computeDTO = dimComputeInfo.get(i);
            if (EmptyUtil.isEmpty(computeDTO.getDimCombinaList())) {
                continue;
            }
            // The subject dimension is removed so that entries differing only in subject fall into
            // one group. If a dimension id is repeated, its first member is kept.
            Map<Long, Long> dimInfoMap = computeDTO.getDimCombinaList().stream()
                    .filter(item -> !Objects.equals(item.getDimId(), subjectDim.getId()))
                    .collect(Collectors.toMap(ChartSeriesEntryDimCombinaDTO::getDimId, ChartSeriesEntryDimCombinaDTO::getMemberId, (a, b) -> a));
            // Entries that hold only the subject dimension add nothing to the flow expression.
            if (EmptyUtil.isEmpty(dimInfoMap)) {
                continue;
            }
            List<Long> dimIds = new ArrayList<>(dimInfoMap.keySet());
            List<Object> dimMemberIds = new ArrayList<>(dimInfoMap.values());
            // When a combination has been seen before, the add fails and no terms or symbol are
            // emitted for that entry.
            boolean addSuccess = distinctKey.add(DimensionInfoBean.of(dimIds, dimMemberIds));
            if (addSuccess) {
                StringBuilder subExpress = new StringBuilder();
                for (Long subjectId : flowSubjectIds) {
                    dimIds = new ArrayList<>(dimInfoMap.keySet());
                    List<Object> memberIds = new ArrayList<>(dimMemberIds);
                    dimIds.add(subjectDim.getId());
                    memberIds.add(subjectId);
                    // The index runs across all groups, so each key is unique within one flow
                    // name. For example, two groups with two subjects each give INFLOW0 to
                    // INFLOW3.
                    String sourceDimKey = flowName + index;
                    sourceDimensionInfoBeanMap.put(sourceDimKey, DimensionInfoBean.of(dimIds, memberIds));
                    subExpress.append("[").append(sourceDimKey).append("]").append("+");
                    index++;
                }
                // Each group is bracketed, so the symbol after it applies to its whole sum. With no
                // flow subjects the group is empty and only its symbol is appended.
                if (subExpress.length() > 0) {
                    subExpress.deleteCharAt(subExpress.length() - 1).insert(0, "(").append(")");
                }
                flowBuilder.append(subExpress);
                // No symbol is appended for entries beyond the parsed symbols.
                if (i < symbols.size()) {
                    flowBuilder.append(symbols.get(i));
                }
            }
        }
        // Groups joined by "-" give "(([INFLOW0]+[INFLOW1])-([INFLOW2]+[INFLOW3]))"; a trailing "+"
        // or "-" is trimmed, and with no group the flow counts as "(0)".
        String fixExpress = fixTrailingOperators(flowBuilder.toString());
        return "(" + (EmptyUtil.isEmpty(fixExpress) ? "0" : fixExpress) + ")";
    }

    /**
     * Null and empty input are returned unchanged. Otherwise the text is trimmed and trailing '+'
     * and '-' are removed one at a time, with the rest trimmed after each. For example, "a+b - +"
     * becomes "a+b", and "+-" becomes "". Other trailing operators such as '*' are kept.
     */
    public String fixTrailingOperators(String expression) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }
        String trimmed = expression.trim();
        while (!trimmed.isEmpty() &&
                (trimmed.charAt(trimmed.length() - 1) == '+' || trimmed.charAt(trimmed.length() - 1) == '-')) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }
}
