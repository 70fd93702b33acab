/*
 * Computes a custom chart metric by evaluating a formula whose variables are subjects or named
 * dimension combinations. getBizValue collects the exchange rates and the stock-in/out and
 * period-begin subject id sets from the prediction model, then branches on whether the data
 * setting is multi-dimensional. Both branches expand the expression with inherited fill helpers
 * and fetch amounts grouped by data type, either from prediction records or from prediction data
 * plus opening amounts. They then add up, for each variable, the amounts from the three data-type
 * groups, rename the variables to x0, x1, … and evaluate the result with the formula engine.
 * getMultPredictRecordData splits prediction records into a budget group and an opening-amount
 * group.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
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
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseDimensionGroupDataDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 自定义指标数据
 *
 */
public class CustomBizMetricQingDataServiceImpl extends BaseBizMetricQingDataService {

    @Override
    protected Pair<UseTypeEnum, Integer> getUseTypeAndIndex() {
        // Always returns null instead of a pair.
        return null;
    }

    /**
     * Exchange rates and both subject id sets are built once here and passed down, so both compute
     * branches convert currency and classify subjects the same way.
     */
    @Override
    protected BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PredictionModelDTO predictionModelDTO, AnalyseTplChartMetricDTO metric) {
        // 预测的币别金额需要进行转化为标准币金额
        Map<Object, BigDecimal> exchangeRate = initExchangeRate(queryDTO, system);

        // 获取预算科目id
        Set<Long> predictSubjectIds = predictionModelDTO.getSubjectIds(PredictionInputTypeEnum::isStockInOut);
        // 获取期初科目id
        Set<Long> predictPeriodIds = predictionModelDTO.getSubjectIds(PredictionInputTypeEnum::isPeriodBegin);
        // For prediction records only the stock-in/out set is replaced, by the model's last-level
        // subjects; the period-begin set keeps the model's own ids.
        if (queryDTO.isPredictionRecord()) {
            predictSubjectIds = PredictionRecordHelper.getLastLevelStockInOutSubjectIds(predictionModelDTO, system);
        }
        // Runs before the formula map is read, so any change this call makes to the model is seen
        // by the formula lookup below.
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, predictionModelDTO, system);
        // 获取预算公式
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = predictionModelDTO.getFormulaMap();

        ChartSeriesEntryDimInfoDTO dataSetting = metric.getDataSetting();
        // A metric with no data setting short-circuits to zero before any data is queried or any
        // formula is evaluated.
        if (EmptyUtil.isEmpty(dataSetting)) {
            return BigDecimal.ZERO;
        }
        // 是否跨维度/多维度计算
        if (dataSetting.isMultiDimCompute()) {
            return handleMultiDimCompute(queryDTO, system, predictionModelDTO, metric, dataSetting, formulaMap, predictSubjectIds, predictPeriodIds, exchangeRate);
        } else {
            return handleSingleDimCompute(queryDTO, system, predictionModelDTO, dataSetting, formulaMap, predictSubjectIds, predictPeriodIds, exchangeRate);
        }
    }

    /**
     * 单维度公式计算，如 [240]+[600] / [220]
     */
    private BigDecimal handleSingleDimCompute(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PredictionModelDTO predictionModelDTO,
                                              ChartSeriesEntryDimInfoDTO dataSetting, Map<Long, PredictionModelDTO.PredictionItem> formulaMap,
                                              Set<Long> predictSubjectIds, Set<Long> predictPeriodIds, Map<Object, BigDecimal> exchangeRate) {
        // The expression holds bracketed subject ids, such as "[240]+[600]/[220]".
        String express = dataSetting.getExpress();
        // 获取表达式中的变量
        String[] values = FormulaEngine.extractVariables(express);

        List<Long> subjectIds = new ArrayList<>(16);
        if (EmptyUtil.isNoEmpty(values)) {
            for (String value : values) {
                // Brackets are stripped so each variable parses as a Long, e.g. "[240]" gives 240;
                // a variable that is not numeric makes Long.valueOf throw NumberFormatException.
                value = value.replaceAll("\\[", "");
                value = value.replaceAll("]","");
                // 科目id
                subjectIds.add(Long.valueOf(value));
            }
        }
        // 所有科目id集和
        List<Long> allSubjects = new ArrayList<>(subjectIds.size());
        // allSubjects starts empty and is filled by this call, which also returns the expression
        // that is evaluated from here on, built from formulaMap.
        String expressUpdated = fillAllSubjectsAndReturnUpdateExpress(allSubjects, subjectIds, formulaMap, express);

        // If the expansion produced no subjects, the result is zero and nothing is queried.
        if (EmptyUtil.isEmpty(allSubjects)) {
            return BigDecimal.ZERO;
        }

        // Subjects are split into stock-in/out ids and period-begin ids; a subject in neither set
        // gets no data and so evaluates as 0.
        List<Long> predictIds = allSubjects.stream().filter(predictSubjectIds::contains).collect(Collectors.toList());
        List<Long> periodSubjectIds = allSubjects.stream().filter(predictPeriodIds::contains).collect(Collectors.toList());
        // 所有数据
        List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
        // The prediction-record path fetches prediction and opening amounts in one call, with null
        // lists replaced by empty sets; the other path queries the two kinds separately.
        if (queryDTO.isPredictionRecord()) {
            List<AnalyseDimensionGroupDataDTO> predictAmtByParam =
                    getPredictionAnalyseDimensionGroupDataListBySubjectId(queryDTO, system,
                            CommonUtils.getEmptySetIfNull(predictIds),
                            CommonUtils.getEmptySetIfNull(periodSubjectIds), exchangeRate);
            allData.addAll(predictAmtByParam);
        } else {
            List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getAnalyseDimensionGroupDataListBySubjectId(queryDTO, system, predictIds, exchangeRate);
            List<AnalyseDimensionGroupDataDTO> periodBeginAmtByParam = getAnalyseDimensionGroupDataListByPeriodBeginSubjectId(queryDTO, system, periodSubjectIds, exchangeRate);
            allData.addAll(predictAmtByParam);
            allData.addAll(periodBeginAmtByParam);
        }
        // 按照数据类型进行分组(key表单型标识)
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream().collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (x, y) -> x));


        // Groups are looked up by data type; because the toMap merge keeps the first group, a
        // later group with the same data type is dropped.
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");

        // The subject main dimension id and one subject id together form the key used to look up
        // amounts in each group's data map.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 组装变量，数据中没有出现的科目金额值为0
        Map<String, Object> variableMap = new HashMap<>(8);
        int idx = 0;
        for (Long subjectId : allSubjects) {
            // Each subject gets a symbol in list order; with allSubjects [240, 600, 220],
            // "[240]+[600]/[220]" becomes "x0+x1/x2".
            String symbol = "x" + idx++;
            expressUpdated = expressUpdated.replaceAll("\\[" + subjectId + "]", symbol);
            // The key must equal a data-map key exactly for the lookup to hit; a key with other
            // dimension members will not match this single-dimension bean.
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(subjectId));
            // Every symbol starts at zero, so a subject missing from all groups still evaluates as
            // 0 rather than leaving the engine with an unbound variable.
            variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
            // Amounts from biz data, in/out collection and opening amounts are added together;
            // e.g. 100 from biz data and 50 from in/out with no opening amount gives x0 = 150.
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
        // Brackets left over after substitution are removed before evaluation.
        expressUpdated = expressUpdated.replaceAll("\\[", "");
        expressUpdated = expressUpdated.replaceAll("]", "");
        // The engine result is parsed through its string form, so a non-numeric result makes the
        // BigDecimal constructor throw NumberFormatException.
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        // 计算得到实际金额
        return new BigDecimal(result.toString());
    }

    /**
     * 多维度公式计算，变量为各计算项的计算标识
     */
    private BigDecimal handleMultiDimCompute(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PredictionModelDTO predictionModelDTO,
                                             AnalyseTplChartMetricDTO metric, ChartSeriesEntryDimInfoDTO dataSetting, Map<Long, PredictionModelDTO.PredictionItem> formulaMap,
                                             Set<Long> predictSubjectIds, Set<Long> predictPeriodIds, Map<Object, BigDecimal> exchangeRate) {
        // 多维度/跨维度的公式
        String express = dataSetting.getExpress();
        // The subject dimension id is handed to the expansion so that subject formulas from
        // formulaMap can be resolved inside dimension combinations.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Compute entries with a null combination list are dropped; two entries with the same
        // compute name make toMap throw IllegalStateException.
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dataSetting.getDimComputeInfo();
        // 计算标识和维度关联信息
        Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap = dimComputeInfo.stream().
                filter(i-> Objects.nonNull(i.getDimCombinaList())).collect(Collectors.toMap(ChartSeriesEntryDimComputeDTO::getComputeName, dimComputeDTO -> {
                    // Each compute name maps to a bean built from its combination rows; rows with
                    // no dimension or member id are skipped, and an empty list yields an empty
                    // bean.
                    DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                    List<ChartSeriesEntryDimCombinaDTO> dimCombinaList = dimComputeDTO.getDimCombinaList();
                    if (EmptyUtil.isEmpty(dimCombinaList)) {
                        return dimensionInfoBean;
                    }
                    for (ChartSeriesEntryDimCombinaDTO combinaDTO : dimCombinaList) {
                        if (EmptyUtil.isEmpty(combinaDTO.getDimId()) || EmptyUtil.isEmpty(combinaDTO.getMemberId())) {
                            continue;
                        }
                        // 维度关联信息
                        dimensionInfoBean.addDimensionInfo(combinaDTO.getDimId(), combinaDTO.getMemberId());
                    }
                    return dimensionInfoBean;
                }
        ));
        // 科目关联维度关联对象
        Map<String, DimensionInfoBean> allDimensionInfoBeanMap = new HashMap<>(dimComputeInfo.size());

        // allDimensionInfoBeanMap is filled by this call and keyed by the names that appear in
        // brackets in the returned expression.
        String expressUpdated = fillMultiDimAndReturnUpdateExpress(allDimensionInfoBeanMap, sourceDimensionInfoBeanMap, formulaMap, subjectDim.getId(), express);

        List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
        // Only the prediction-record path receives both subject id sets; otherwise prediction and
        // period-begin amounts are queried separately with one set each.
        if (queryDTO.isPredictionRecord()) {
            // 从预测记录获取预测数据金额以及期初金额, 维度信息来自 allDimensionInfoBeanMap 的值
            List<AnalyseDimensionGroupDataDTO> predictionAnalyseDimensionGroupDataListByDimensionScope =
                    getPredictionAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, metric,
                            allDimensionInfoBeanMap, predictSubjectIds, predictPeriodIds, exchangeRate);
            allData.addAll(predictionAnalyseDimensionGroupDataListByDimensionScope);
        } else {
            // 不传预测历史，则获取预测数据金额以及期初金额, 维度信息来自 allDimensionInfoBeanMap 的值
            List<AnalyseDimensionGroupDataDTO> predictDataDimAmountMap = getAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, metric, allDimensionInfoBeanMap, predictSubjectIds, exchangeRate);
            List<AnalyseDimensionGroupDataDTO> periodBeginDimAmountMap = getAnalyseDimensionGroupDataListByPeriodBeginDimensionScope(system, queryDTO, metric, allDimensionInfoBeanMap, predictPeriodIds, exchangeRate);
            allData.addAll(predictDataDimAmountMap);
            allData.addAll(periodBeginDimAmountMap);
        }

        // 按照数据类型进行分组(key表单型标识)
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream().collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (x, y) -> x));

        // Same first-wins grouping by data type as in the single-dimension case.
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");

        // 组装变量, key : 变量符号 , value: 金额
        Map<String, Object> variableMap = new HashMap<>(8);
        int idx = 0;
        // HashMap order decides which key becomes x0, x1, …; the numbering can vary between calls,
        // but within a call each key and its symbol stay paired, e.g. key A with symbol x0 turns
        // "[A]*2" into "x0*2".
        for (Map.Entry<String, DimensionInfoBean> dimEntry : allDimensionInfoBeanMap.entrySet()) {
            String symbol = "x" + idx++;
            expressUpdated = expressUpdated.replace("[" + dimEntry.getKey() + "]", symbol);
            // 默认为0
            variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
            if (EmptyUtil.isNoEmpty(predictDataFromBizData)) {
                // The lookup uses the whole combination bean as the key, so it hits only a
                // data-map entry with an equal bean.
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
        // Removes brackets around names that were never substituted.
        expressUpdated = expressUpdated.replaceAll("\\[", "");
        expressUpdated = expressUpdated.replaceAll("]", "");
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        // 计算得到实际金额
        return new BigDecimal(result.toString());
    }

    /**
     * 将预测数据拆分为预算数据和期初数据，只有期初科目且包含开始期间的数据才作为期初数据
     */
    private List<AnalyseDimensionGroupDataDTO> getMultPredictRecordData(Map<String, List<PredictData>> predictData, AnalyseReportQueryDTO queryDTO, FundPlanSystem system, Set<Long> predictPeriodIds, Map<Object, BigDecimal> exchangeRate, List<Long> periodSubjectIds, Set<Long> mainDimIdSet, List<DimensionInfoBean> dimensionInfoBeanList) {
        // Records go to one of two outputs: the budget groups returned by
        // buildDimensionGroupByPredictData, and one aggregated opening-amount group appended last.
        List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
        // 先转为预算数据
        Map<String, List<PredictData>> predictDataNew = new HashMap<>(predictData.size());
        for (Map.Entry<String, List<PredictData>> entryVal : predictData.entrySet()) {
            List<PredictData> datas = entryVal.getValue();
            List<PredictData> dataNews = new ArrayList<>();
            for (PredictData data : datas) {
                // A record whose dimension values include any period-begin subject id is left out
                // of the budget data, and its map key is kept even if its list becomes empty.
                Long periodDimensionValue = (Long) data.getDimensionValueList().stream().filter(predictPeriodIds::contains).findFirst().orElse(null);
                if (periodDimensionValue == null) {
                    dataNews.add(data);
                }
            }
            predictDataNew.put(entryVal.getKey(), dataNews);
        }
        // 按维度组装预算数据
        allData.addAll(buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataNew, dimId -> !mainDimIdSet.contains(dimId), system));

        // 再转为期初数据 期初存量数据
        List<PredictData> predictDataVals = predictData.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        List<PredictData> predictDataValsNew = new ArrayList<>(predictDataVals.size());
        // 过滤出期初数据
        for (PredictData predictDataVal : predictDataVals) {
            // Opening data is selected with periodSubjectIds, not predictPeriodIds, so a record
            // excluded from the budget above may also be left out here.
            Long periodDimensionValue = (Long) predictDataVal.getDimensionValueList().stream().filter(periodSubjectIds::contains).findFirst().orElse(null);
            // 判断开始期间是否一致,如果不是当前期间，则无需对期初科目数据
            if (periodDimensionValue != null && periodSubjectIds.contains(periodDimensionValue) && predictDataVal.getDimensionValueList().contains(queryDTO.getBeginPeriodId())) {
                predictDataValsNew.add(predictDataVal);
            }
        }
        // With no opening records, only the budget groups are returned and no opening-amount group
        // is added.
        if (EmptyUtil.isEmpty(predictDataValsNew)) {
            return allData;
        }
        // The map is reused as a single cff_openingamount entry so the same group builder yields
        // the opening amounts.
        predictDataNew.clear();
        predictDataNew.put("cff_openingamount", predictDataValsNew);
        AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
        // Dimensions in mainDimIdSet are excluded when grouping, in the same way as for the budget
        // data.
        List<AnalyseDimensionGroupDataDTO> analyseDimensionGroupDataDTOS = buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataNew, dimId -> !mainDimIdSet.contains(dimId), system);
        // 遍历当前传入的科目数据,如果有期初科目才进行计算
        List<DimensionInfoBean> dimensionInfoBeans = dimensionInfoBeanList.stream().filter(o -> o.getMemberIdList().stream().anyMatch(periodSubjectIds::contains)).collect(Collectors.toList());
        // 遍历所有的当前维度组
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeans) {
            // For each requested bean with a period-begin subject, the loop adds every grouped
            // entry whose members include all of the bean's members; e.g. requested {S1, O1}
            // matches {S1, O1, P1}=30 but not {S1, O2, P1}=20, giving 30.
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (AnalyseDimensionGroupDataDTO dto : analyseDimensionGroupDataDTOS) {
                Map<DimensionInfoBean, BigDecimal> dataMap = dto.getDataMap();
                // 过滤出符合维度信息的数据
                BigDecimal amount = dataMap.entrySet().stream().filter(o -> new HashSet<>(o.getKey().getMemberIdList()).
                                containsAll(dimensionInfoBean.getMemberIdList())).map(Map.Entry::getValue)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                totalAmt = totalAmt.add(amount);
                groupDataDTO.putAndMergeData(dimensionInfoBean, totalAmt);
            }
        }
        // The aggregated group is tagged cff_openingamount so that callers' data-type lookup
        // treats it as opening amounts.
        groupDataDTO.setDataType("cff_openingamount");
        allData.add(groupDataDTO);

        return allData;
    }


}
