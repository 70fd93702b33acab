/*
 * Builds the rows for a chart that sets investment maturities against debt maturities for each
 * forecast period, with a term-mismatch percentage for each period. getDataSet finds the board's
 * liquidity-gap chart combination, the fund plan system, the prediction model and the periods to
 * plot. For each period it evaluates every Y-axis series expression through handleSingleDimExpress
 * or handleMultiDimExpress. Those evaluators load forecast data through ForecastDetailRepository,
 * keep only records for the period and the forecast subjects, group them, and pass the amounts as
 * variables to the formula engine. The INVEST and DEBT results then give the ratio. getCols,
 * getRowKeys, getDataTypes and every Object[] row share one column order.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseDimensionGroupDataDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 预测管理-流动性缺口分析 */
public class LiquidityGapQingDataServiceImpl extends AbstractDecisionDataService {
    private static final Log logger = LogFactory.getLog(LiquidityGapQingDataServiceImpl.class);

    /**
     * Returns chart parameters. When isTdaView holds, the map is empty. Otherwise its only key,
     * title, carries the name of the board's liquidity-gap chart combination, if the board has
     * one.
     */
    @Override
    public Map<String, Object> buildDiagramParamMap(Map<String, Object> paramMap) {
        Map<String, Object> diagramMap = new HashMap<>(8);
        if (isTdaView(paramMap)) {
            return diagramMap;
        }
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = getTplLargeBoardByDB(paramMap);
        AnalyseTplChartCombinaDTO combinaDTO = getChartDTOByUseType(tplLargeBoardByDB);
        if (null != combinaDTO) {
            diagramMap.put("title", combinaDTO.getName());
        }
        return diagramMap;
    }

    /**
     * Declares the four output columns, each as a key, a localized caption, a Qing field type and
     * a false flag. Keys and order must match getRowKeys, getDataTypes and the Object[] rows built
     * in getDataSet and getPreviewDataSet, or values would land in the wrong column.
     */
    @Override
    public List<Object[]> getCols(Map<String, Object> paramMap) {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"month", ResManager.loadKDString("期间","LiquidityGapQingDataPlugin_1","tmc-cff-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"invest_expire", ResManager.loadKDString("投资理财到期","LiquidityGapQingDataPlugin_2","tmc-cff-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"debt_expire", ResManager.loadKDString("债务到期","LiquidityGapQingDataPlugin_3","tmc-cff-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"mismatch_percent", ResManager.loadKDString("当期期限错配比率","LiquidityGapQingDataPlugin_4","tmc-cff-report"), QingFieldType.Number.toNumber(), false});
        return fields;
    }


    /**
     * Evaluates every Y-axis series for each plotted period and derives the mismatch ratio from
     * the INVEST and DEBT results. Every early exit returns an empty dataset that still has the
     * four-column schema.
     */
    @Override
    public DataSet getDataSet(Map<String, Object> paramMap) {
        if (isTdaView(paramMap) || isPreview(paramMap)) {
            // 分析看板预览时使用样例数据
            return getPreviewDataSet();
        }
        // 获取数据对象
        AnalyseReportQueryDTO queryDTO = getAnalyseReportQueryDTO(paramMap);
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = getTplLargeBoardByDB(paramMap);
        AnalyseTplChartCombinaDTO combinaDTO = getChartDTOByUseType(tplLargeBoardByDB);
        // Without a liquidity-gap chart combination on the board there is nothing to plot, so the
        // rows list is empty while the keys and types stay the same.
        if (null == combinaDTO) {
            return createRow(getClass().getName(), getRowKeys().toArray(new String[0]), getDataTypes().toArray(new DataType[0]), new ArrayList<>(0));
        }

        // 资金计划体系
        FundPlanSystem system = validateSystem(queryDTO.getSystemId());
        // 预测模型
        PredictionModelDTO modelDTO = validateModel(queryDTO.getPredictModelId());
        // 图表系列设置
        List<ChartSeriesEntryDTO> seriesEntries = combinaDTO.getYAxisSeriesEntries();
        // A chart with no Y-axis series entries has no expressions to evaluate, so it gets the
        // same empty result.
        if (EmptyUtil.isEmpty(seriesEntries)) {
            return createRow(getClass().getName(), getRowKeys().toArray(new String[0]), getDataTypes().toArray(new DataType[0]), new ArrayList<>(0));
        }
        // 汇率
        Map<Object, BigDecimal> exchangeRate = initExchangeRate(queryDTO, system);

        // 预测科目
        Set<Long> predictSubjectIds = modelDTO.getSubjectIds(PredictionInputTypeEnum::isStockInOut);
        // For a prediction record, the subject set is replaced by PredictionRecordHelper's
        // last-level stock in/out subjects. Otherwise it is the model's subjects whose input type
        // passes isStockInOut. Both evaluators only load forecast data for subjects in this set.
        if(queryDTO.isPredictionRecord()){
            predictSubjectIds = PredictionRecordHelper.getLastLevelStockInOutSubjectIds(modelDTO, system);
        }
        // 刷新预测记录的科目变动
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, modelDTO, system);
        // 预测模型公式
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = modelDTO.getFormulaMap();
        //期间
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        //获取期间维度全部成员。
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        // The start point found below is located by its index in this list, so the range kept is
        // decided by list order. Sorting by start date happens only afterwards.
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        //预测起始期间
        List<PeriodMember> subScopeMember = null;
        // The left value is the first scoped period that contains the query's current date, or 0.
        // The right value is true when every scoped period has already ended.
        Pair<Long, Boolean> pointPeriodPair = getPointPeriodId(queryDTO, periodDim);
        // When a scoped period contains today, the plotted range starts there. E.g. scope [Jan,
        // Feb, Mar] with a current date of Feb 10 gives the subList [Feb, Mar]. Its members are
        // sorted by start date, with null start dates last.
        if (pointPeriodPair.getLeft() != 0) {
            int index = predictPeriodScope.indexOf(pointPeriodPair.getLeft());
            if (index != -1) {
                List<Long> subScope = predictPeriodScope.subList(index, predictPeriodScope.size());
                subScopeMember = allDimMemberList.stream()
                        .filter(i -> subScope.contains(i.getId()))
                        .sorted(Comparator.comparing(PeriodMember::getStartDate,Comparator.nullsLast(Comparator.naturalOrder())))
                        .collect(Collectors.toList());
            }
        }
        // Empty here means no scoped period covers today. If every scoped period has already
        // ended, the chart stays empty. If today falls before the scope or between its periods,
        // the whole scope is plotted in start-date order.
        if (EmptyUtil.isEmpty(subScopeMember)) {
            //历史
            if (pointPeriodPair.getRight()) {
                return createRow(getClass().getName(), getRowKeys().toArray(new String[0]), getDataTypes().toArray(new DataType[0]), new ArrayList<>(0));
            }
            //预测期间全覆盖
            subScopeMember = allDimMemberList.stream()
                    .filter(i -> predictPeriodScope.contains(i.getId()))
                    .sorted(Comparator.comparing(PeriodMember::getStartDate,Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
        }

        // One row per plotted period: period name, investment amount, debt amount and mismatch
        // percentage, in the column order of getRowKeys.
        List<Object[]> valueList = new ArrayList<>(3);
        for (PeriodMember periodMember : subScopeMember) {
            // Holds this period's value per index item. If two series entries share an index item,
            // the later entry overwrites the earlier one. Only INVEST and DEBT are read
            // afterwards.
            Map<IndexItemEnum, BigDecimal> indexItemValueMap = new HashMap<>(2);
            for (ChartSeriesEntryDTO seriesEntry : seriesEntries) {
                // An entry is evaluated only when three things hold: its index item maps to an
                // IndexItemEnum, its JSON data setting deserializes, and the setting has a
                // non-empty expression. Any other entry is skipped and leaves its value missing.
                IndexItemEnum indexItemEnum = IndexItemEnum.getEnum(seriesEntry.getIndexItems());
                ChartSeriesEntryDimInfoDTO dataSetting = null;
                String dataSettingStr = seriesEntry.getDataSetting();
                if (EmptyUtil.isNoEmpty(dataSettingStr)) {
                    dataSetting = CffSerializeUtil.deserializeJson(dataSettingStr, ChartSeriesEntryDimInfoDTO.class);
                }
                if (null == indexItemEnum || null == dataSetting || EmptyUtil.isEmpty(dataSetting.getExpress())) {
                    continue;
                }
                BigDecimal balance;
                // isMultiDimCompute picks the evaluator. Multi-dimension expressions refer to
                // named dimension combinations; single-dimension expressions refer to subject ids
                // directly.
                if (dataSetting.isMultiDimCompute()) {
                    balance = handleMultiDimExpress(queryDTO, system, periodMember, dataSetting, formulaMap,
                            predictSubjectIds,combinaDTO, exchangeRate);
                } else {
                    balance = handleSingleDimExpress(queryDTO, system, periodMember, dataSetting, formulaMap,
                            predictSubjectIds,exchangeRate);
                }
                indexItemValueMap.put(indexItemEnum, balance);
            }

            // A series that was skipped or not configured has no map entry. It goes through
            // CommonUtils.getValueIfNull instead of being used as null.
            BigDecimal investValue = CommonUtils.getValueIfNull(indexItemValueMap.get(IndexItemEnum.INVEST));
            BigDecimal debtValue = CommonUtils.getValueIfNull(indexItemValueMap.get(IndexItemEnum.DEBT));

            // When EmptyUtil treats debtValue as empty, the division is not attempted and the
            // ratio is reported as 100.
            if (EmptyUtil.isEmpty(debtValue)) {
                valueList.add(new Object[]{periodMember.getName(), investValue, debtValue, new BigDecimal("100")});
                continue;
            }
            // The ratio is (1 - invest / debt) * 100, with the quotient kept to 12 decimal places
            // and rounded half up. E.g. invest 13.7 and debt 19.4 give 13.7 / 19.4 = 0.706186...,
            // then 1 - 0.706186 = 0.293814, which times 100 is about 29.38. An investment amount
            // above the debt amount makes the ratio negative.
            BigDecimal divide = investValue.divide(debtValue, 12, RoundingMode.HALF_UP);
            BigDecimal mismatchPercent = BigDecimal.ONE.subtract(divide).multiply(new BigDecimal("100"));
            valueList.add(new Object[]{periodMember.getName(), investValue, debtValue, mismatchPercent});

        }
        return createRow(getClass().getName(), getRowKeys().toArray(new String[0]), getDataTypes().toArray(new DataType[0]), valueList);
    }

    /**
     * Column keys handed to createRow. Their order must match getCols and getDataTypes.
     */
    private List<String> getRowKeys() {
        List<String> valueRowKeys = new ArrayList<>(2);
        valueRowKeys.add("month"); //月份
        valueRowKeys.add("invest_expire"); //投资理财到期
        valueRowKeys.add("debt_expire"); //债务到期
        valueRowKeys.add("mismatch_percent");//当期期限错配比率
        return valueRowKeys;
    }

    /**
     * Data types paired by position with getRowKeys: a string period name followed by three
     * decimal amounts.
     */
    private List<DataType> getDataTypes() {
        List<DataType> dataTypes = new ArrayList<>(2);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        return dataTypes;
    }

    /**
     * Fixed twelve-month sample rows for previews. The ratios follow the same formula as
     * getDataSet. E.g. February has 45.0 against 41.1, and (1 - 45.0 / 41.1) * 100 is about -9.49.
     */
    private DataSet getPreviewDataSet() {
        List<Object[]> values = new ArrayList<>();
        values.add(new Object[]{"1月", 13.7, 19.4, 29.38});
        values.add(new Object[]{"2月", 45.0, 41.1, -9.49});
        values.add(new Object[]{"3月", 23.4, 20.7,  -13.04});
        values.add(new Object[]{"4月", 10.6, 33.8, 68.64});
        values.add(new Object[]{"5月", 28.8, 18.1,  -59.12});
        values.add(new Object[]{"6月", 44.1, 32.7,  -34.86});
        values.add(new Object[]{"7月", 15.0, 8.89, -68.73});
        values.add(new Object[]{"8月", 18.1, 12.98,  -39.45});
        values.add(new Object[]{"9月", 30.7, 39.1, 21.48});
        values.add(new Object[]{"10月", 12.4, 18.7,  33.69});
        values.add(new Object[]{"11月", 47.5, 26.8,  -77.24});
        values.add(new Object[]{"12月", 27.7, 11.6,  -138.79});
        return createRow(getClass().getName(),
                new String[]{"month", "invest_expire", "debt_expire", "mismatch_percent"},
                new DataType[]{DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType},
                values);
    }

    /**
     * Evaluates one multi-dimension series for one period. Named combinations in the expression
     * become dimension-member keys. Forecast amounts for those keys are loaded and summed per key,
     * and the rewritten expression is computed by the formula engine.
     */
    private BigDecimal handleMultiDimExpress(AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
                                             PeriodMember periodMember, ChartSeriesEntryDimInfoDTO dataSetting, Map<Long,
                                             PredictionModelDTO.PredictionItem> formulaMap, Set<Long> predictSubjectIds,
                                             AnalyseTplChartCombinaDTO chartCombinaDTO, Map<Object, BigDecimal> exchangeRate) {
        String express = dataSetting.getExpress();
        //科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dataSetting.getDimComputeInfo();
        // Maps each compute name to the dimension-to-member pairs of its combination. Entries with
        // a null combination list are dropped, and pairs with an empty dimension or member id are
        // skipped. Two entries with the same compute name make Collectors.toMap throw
        // IllegalStateException.
        Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap = dimComputeInfo.stream()
                .filter(i -> Objects.nonNull(i.getDimCombinaList()))
                .collect(Collectors.toMap(ChartSeriesEntryDimComputeDTO::getComputeName, dimComputeDTO -> {
                    DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                    List<ChartSeriesEntryDimCombinaDTO> dimCombinaList = dimComputeDTO.getDimCombinaList();
                    if (EmptyUtil.isEmpty(dimCombinaList)) {
                        return dimensionInfoBean;
                    }
                    for (ChartSeriesEntryDimCombinaDTO combinaDTO : dimCombinaList) {
                        if (EmptyUtil.isEmpty(combinaDTO.getDimId()) || EmptyUtil.isEmpty(combinaDTO.getMemberId())) {
                            continue;
                        }
                        dimensionInfoBean.addDimensionInfo(combinaDTO.getDimId(), combinaDTO.getMemberId());
                    }
                    return dimensionInfoBean;
                }));
        // 全部的维度组合
        Map<String, DimensionInfoBean> allDimensionInfoBeanMap = new HashMap<>(dimComputeInfo.size());
        //将公式变为可执行的表达式（变量值稍后替换），并填充维度组合值
        String expressUpdated = fillMultiDimAndReturnUpdateExpress(allDimensionInfoBeanMap, sourceDimensionInfoBeanMap,
                formulaMap, subjectDim.getId(), express);

        // fillMultiDimAndReturnUpdateExpress fills allDimensionInfoBeanMap from the source map and
        // formulaMap. If the map stays empty, no combinations remain to resolve, and the series
        // value is zero without any data being loaded.
        if (EmptyUtil.isEmpty(allDimensionInfoBeanMap)) {
            return BigDecimal.ZERO;
        }
        //获取当前日期的指定维度组合数据
        List<AnalyseDimensionGroupDataDTO> allData = getAnalyseDimensionGroupDataListByDimensionScopeAndDate(system,
                queryDTO, allDimensionInfoBeanMap, predictSubjectIds, periodMember,chartCombinaDTO, exchangeRate);
        // Grouped results are keyed by data type, and a duplicate type keeps the first result.
        // Only two sources are read, the inout collection and the predict business data, and
        // either may be missing.
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream()
                .collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        //要填充的map
        Map<String, Object> variableMap = new HashMap<>(8);
        // Each placeholder [name] is renamed x0, x1, and so on, in map iteration order. Its
        // variable is the sum of both sources' amounts for that combination, starting from zero.
        // E.g. "[A]-[B]" might become "x0-x1" with x0 = biz(A) + inout(A). A combination found in
        // neither source counts as 0.
        int idx = 0;
        for (Map.Entry<String, DimensionInfoBean> dimEntry : allDimensionInfoBeanMap.entrySet()) {
            String symbol = "x" + idx++;
            //表达式 - 替换变量
            expressUpdated = expressUpdated.replace("[" + dimEntry.getKey() + "]", symbol);
            variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
            //变量 - 替换数值
            if (EmptyUtil.isNoEmpty(predictDataFromBizData)) {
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
        }
        //执行表达式，获得余额,去掉变量替换后的中括号，类似[x1]
        expressUpdated = expressUpdated.replaceAll("\\[", "")
                .replaceAll("]", "");
        // executeByFormulaEngine evaluates the expression using the x variables. The result is
        // read back through toString, so it must print as a number that BigDecimal can parse.
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        return new BigDecimal(result.toString());
    }

    /**
     * Evaluates a series whose variables are subject ids. The ids are expanded through formulaMap,
     * and amounts are loaded for the forecast subjects among them for the period. The expression
     * is then computed with one variable per subject.
     */
    private BigDecimal handleSingleDimExpress(AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
                                              PeriodMember periodMember, ChartSeriesEntryDimInfoDTO dataSetting,
                                              Map<Long, PredictionModelDTO.PredictionItem> formulaMap ,
                                              Set<Long> predictSubjectIds, Map<Object, BigDecimal> exchangeRate) {

        String express = dataSetting.getExpress();
        // Every variable found by the formula engine is expected to be a bracketed subject id such
        // as [1001]. The brackets are stripped and the rest is parsed with Long.valueOf, so a
        // non-numeric variable throws NumberFormatException.
        String[] values = FormulaEngine.extractVariables(express);
        List<Long> subjectIds = new ArrayList<>(16);
        if (EmptyUtil.isNoEmpty(values)) {
            // 变量为科目时，移除中括号，转换为科目Long值
            for (String expressUnit : values) {
                expressUnit = expressUnit.replaceAll("\\[", "")
                        .replaceAll("]", "");
                subjectIds.add(Long.valueOf(expressUnit));
            }
        }
        // 科目
        List<Long> allSubjects = new ArrayList<>(subjectIds.size());
        // fillAllSubjectsAndReturnUpdateExpress fills allSubjects from these ids and formulaMap
        // and returns the expression to evaluate. With no subjects, the value is zero and nothing
        // is loaded.
        String expressUpdated = fillAllSubjectsAndReturnUpdateExpress(allSubjects, subjectIds, formulaMap, express);
        if (EmptyUtil.isEmpty(allSubjects)) {
            return BigDecimal.ZERO;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Only subjects in the forecast subject set are queried. The other subjects still get a
        // variable below, but it stays 0.
        Set<Long> predictIds  = allSubjects.stream().filter(predictSubjectIds::contains).collect(Collectors.toSet());
        //过滤月份筛选的日期
        List<AnalyseDimensionGroupDataDTO> allData = getAnalyseDimensionGroupDataListByPeriodBeginSubjectIdAndDate(queryDTO, system, predictIds, periodMember,exchangeRate);
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream()
                .collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        // When business predict data exists, a term ([id]) joined by + is appended for each of its
        // keys whose subject member has an entry in formulaMap. E.g. "[101]-[102]" plus a key for
        // subject 103 becomes "[101]-[102]+([103])". Keys with no subject member are skipped.
        if (EmptyUtil.isNoEmpty(predictDataFromBizData)) {
            StringBuilder predictDataFromBizDataExpress = new StringBuilder(expressUpdated);
            for (Map.Entry<DimensionInfoBean, BigDecimal> predictDataFromBizDataEntry : predictDataFromBizData.getDataMap().entrySet()) {
                Object subjectId = predictDataFromBizDataEntry.getKey().getMemberByDimensionId(subjectDim.getId());

                if (EmptyUtil.isEmpty(subjectId)) {
                    continue;
                }
                PredictionModelDTO.PredictionItem predictionItem = formulaMap.get(subjectId);
                if (EmptyUtil.isEmpty(predictionItem)) {
                    continue;
                }
                if (EmptyUtil.isNoEmpty(predictDataFromBizDataExpress)) {
                    predictDataFromBizDataExpress.append("+");
                }
                predictDataFromBizDataExpress.append("([").append(subjectId).append("])");
            }
            expressUpdated = predictDataFromBizDataExpress.toString();
        }
        //要填充的map
        Map<String, Object> variableMap = new HashMap<>(8);
        //计算
        int idx = 0;
        // Each subject in allSubjects becomes x0, x1, and so on. Its amount is looked up by a key
        // that holds only the subject dimension, which matches the subject-only grouping asked of
        // getAnalyseDimensionGroupDataListByPeriodBeginSubjectIdAndDate. Amounts from both sources
        // are added to a zero start.
        for (Long subjectId : allSubjects) {
            String symbol = "x" + idx++;
            expressUpdated = expressUpdated.replaceAll("\\[" + subjectId + "]", symbol);

            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()),
                    Collections.singletonList(subjectId));
            variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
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
        }
        // Brackets still left after renaming are stripped so the formula engine sees plain
        // variable names.
        expressUpdated = expressUpdated.replaceAll("\\[", "").replaceAll("]", "");
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        return new BigDecimal(result.toString());
    }

    /**
     * 根据指定的维度组合和期间，取预测数据
     *
     * @param system                  资金计划体系
     * @param queryDTO                参数
     * @param allDimensionInfoBeanMap 维度组合
     * @param periodMember            月份筛选数据
     * @return 预测数据
     */
    private List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByDimensionScopeAndDate(FundPlanSystem system,
                                                                                                       AnalyseReportQueryDTO queryDTO,
                                                                                                       Map<String, DimensionInfoBean> allDimensionInfoBeanMap,
                                                                                                       Set<Long> predictSubjectIds,
                                                                                                       PeriodMember periodMember,
                                                                                                       AnalyseTplChartCombinaDTO chartCombinaDTO,
                                                                                                       Map<Object, BigDecimal> exchangeRate) {
        // Gathers, over all combinations whose subject member is a forecast subject, the member
        // ids used per dimension id. A combination without a subject, or with a non-forecast
        // subject, adds nothing, not even for its other dimensions.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 主要维度
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        // 其他维度
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (EmptyUtil.isEmpty(subjectId)) {
                continue;
            } else if (!predictSubjectIds.contains(subjectId)) {
                // 科目维度仅取预测科目
                continue;
            }
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            if (EmptyUtil.isEmpty(dimensionIdList)) {
                continue;
            }
            for (Long dimId : dimensionIdList) {
                Long memberId = (Long) dimensionInfoBean.getMemberByDimensionId(dimId);
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                Set<Long> ids = dimMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
                ids.add(memberId);
            }
        }
        // When no combination names a forecast subject, there is nothing to load, so the result is
        // empty before any query runs.
        Set<Long> subjectIds = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(subjectIds)) {
            return new ArrayList<>(0);
        }
        // Organisation ids (as getOrgWithSubIds returns them) and currency ids come from the
        // query. The subject scope is the set collected above.
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), CommonUtils.getEmptyListIfNull(subjectIds));

        // 自定义维度
        Map<Long, List<Long>> customMap = new HashMap<>(4);
        // Optional dimensions used in the combinations narrow the query. Settlement and company
        // members go into the main map under the dimension number, custom members go into
        // customMap keyed by dimension id, and any other type is ignored.
        List<Dimension> optionDimensions = system.getOptionDimensionByDimType();
        for (Dimension optionDimension : optionDimensions) {
            Set<Long> formulaSetScope = dimMap.get(optionDimension.getId());
            if (EmptyUtil.isEmpty(formulaSetScope)) {
                continue;
            }
            CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(optionDimension.getNumber());
            if (EmptyUtil.isEmpty(dimensionEnum)) {
                continue;
            }
            List<Long> scopeList = new ArrayList<>(formulaSetScope);
            switch (dimensionEnum) {
                case SETLTMENT:
                case COMPANY:
                    mainDimMap.put(dimensionEnum.getNumber(), scopeList);
                    break;
                case CUSTOM:
                    customMap.put(optionDimension.getId(), scopeList);
                    break;
                default:
                    break;
            }
        }

        // The query covers the period member's start and end dates, for this system and prediction
        // model.
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setCustomDimMap(customMap);
        predictDataQueryDTO.setStartDate(periodMember.getStartDate());
        predictDataQueryDTO.setEndDate(periodMember.getEndDate());
        // 加载预测数据
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO,queryDTO);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        //图表系列维度
        String leftSeriesDim = chartCombinaDTO.getYAxisSeriesDim();
        //如果不存在这些维度，直接返回空
        if (EmptyUtil.isEmpty(leftSeriesDim)) {
            // A chart without Y-axis series dimensions yields no groups. This check comes after
            // the repository load, so the data is loaded either way.
            return new ArrayList<>(0);
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 此处通过对日期进行判断，过滤是否在该期间内
        Date startDate = periodMember.getStartDate();
        Date endDate = periodMember.getEndDate();
        // periodIdSet holds the ids of period members that lie wholly inside the plotted period,
        // and a null bound leaves that side open. E.g. for a plotted period from Jan 1 to Mar 31,
        // a member from Feb 1 to Feb 28 is included but one from Mar 15 to Apr 14 is not.
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream()
                .filter(i -> (startDate == null || !i.getStartDate().before(startDate))
                        && (endDate == null || !i.getEndDate().after(endDate)))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMap.size());
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMap.entrySet()){
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());
            // Each record's subject and period values are found by scanning its parallel dimension
            // and value lists. If a dimension type appears twice, the last one wins.
            for (PredictData predictData : predictDataList) {
                List<Dimension> dimensionList = predictData.getDimensionList();
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                Object subjectId = null;
                Object periodMemId = null;
                for (int i = 0; i < dimensionList.size(); i++) {
                    Dimension dimension = dimensionList.get(i);
                    if (dimension.getDimType().isPeriodDim()) {
                        periodMemId = dimensionValueList.get(i);
                    }
                    if (dimension.getDimType().isSubjectDim()) {
                        subjectId = dimensionValueList.get(i);
                    }
                }
                // Records whose subject is outside the collected subject set are dropped.
                if (EmptyUtil.isEmpty(subjectId) || !subjectIds.contains(subjectId)) {
                    continue;
                }
                // The period value may be a Date, kept when DateRangeUtils.inRange places it
                // within the period. It may instead be a member id, kept when periodIdSet contains
                // it. Any other value drops the record.
                if (periodMemId instanceof Date && DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                    filterData.add(predictData);
                } else if (EmptyUtil.isNoEmpty(periodMemId) && periodIdSet.contains(periodMemId)) {
                    filterData.add(predictData);
                }
            }
            // Every loaded data type keeps an entry here, even when its list ends up empty.
            predictDataFilterMap.put(entryRow.getKey(), filterData);
        }
        //图表系列维度以外的维度参与分组
        Set<String> mainDimSet = Arrays.stream(leftSeriesDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList()
                .stream()
                .filter(i -> mainDimSet.contains(i.getNumber()))
                .map(Dimension::getId).collect(Collectors.toSet());
        // The predicate passed on is true for every dimension outside the series dimensions.
        // handleMultiDimExpress then looks the grouped amounts up by its DimensionInfoBean
        // combinations.
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate,  predictDataFilterMap, dimId -> !mainDimIdSet.contains(dimId), system);
    }

    /**
     * 根据期间和预测科目，取预测数据
     *
     * @param queryDTO             参数
     * @param system               资金计划体系
     * @param predictIds           科目
     * @param periodMember         月份筛选数据
     * @return 预测数据
     */
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByPeriodBeginSubjectIdAndDate(
            AnalyseReportQueryDTO queryDTO, FundPlanSystem system, Set<Long> predictIds,
            PeriodMember periodMember, Map<Object, BigDecimal> exchangeRate) {
        // With no forecast subjects among the expression's subjects there is nothing to query, so
        // the caller's variables all stay zero.
        if (EmptyUtil.isEmpty(predictIds)) {
            return  new ArrayList<>(0);
        }
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), CommonUtils.getEmptyListIfNull(predictIds));
        // 自定义维度暂不处理
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(periodMember.getStartDate());
        predictDataQueryDTO.setEndDate(periodMember.getEndDate());
        // 加载预测数据
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO,queryDTO);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 此处通过对日期进行判断，过滤是否在该期间内
        Date startDate = periodMember.getStartDate();
        Date endDate = periodMember.getEndDate();
        // Same containment rule as the multi-dimension variant: members lying wholly between the
        // period's start and end dates, with null bounds left open.
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream()
                .filter(i -> (startDate == null || !i.getStartDate().before(startDate))
                        && (endDate == null || !i.getEndDate().after(endDate)))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMap.size());
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMap.entrySet()){
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());
            for (PredictData predictData : predictDataList) {
                List<Dimension> dimensionList = predictData.getDimensionList();
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                Object subjectId = null;
                Object periodMemId = null;
                for (int i = 0; i < dimensionList.size(); i++) {
                    Dimension dimension = dimensionList.get(i);
                    if (dimension.getDimType().isPeriodDim()) {
                        periodMemId = dimensionValueList.get(i);
                    }
                    if (dimension.getDimType().isSubjectDim()) {
                        subjectId = dimensionValueList.get(i);
                    }
                }
                // Subjects are checked against predictIds directly. The period value is then
                // matched by Date range or by member id, as in the multi-dimension variant.
                if (EmptyUtil.isEmpty(subjectId) || !predictIds.contains(subjectId)) {
                    continue;
                }
                if (periodMemId instanceof Date && DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                    filterData.add(predictData);
                } else if (EmptyUtil.isNoEmpty(periodMemId) && periodIdSet.contains(periodMemId)) {
                    filterData.add(predictData);
                }
            }
            predictDataFilterMap.put(entryRow.getKey(), filterData);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // The predicate is true for every dimension other than the subject dimension.
        // handleSingleDimExpress reads the results with subject-only keys, so the two must stay in
        // step.
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataFilterMap, dimId -> !Objects.equals(subjectDim.getId(), dimId), system);
    }

    /**
     * Walks the scope in list order and returns the first period whose date range contains the
     * query's current date, or 0 if none does. The boolean is true only when no such period exists
     * and every scoped id resolved to a member that ended before the current date. An id with no
     * member, or a period after today, makes it false. E.g. scope [Jan, Feb, Mar] with a current
     * date in the following April gives (0, true), and an empty scope gives (0, true).
     */
    private Pair<Long, Boolean> getPointPeriodId(AnalyseReportQueryDTO queryDTO, Dimension periodDim) {
        Long pointPeriodId = 0L;
        int inHistoryCount = 0;
        Date currentDate = queryDTO.getCurrentDate();
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        for (Long periodId : predictPeriodScope) {
            PeriodMember periodMember = periodDim.getDimMemberById(periodId, PeriodMember.class);
            if (EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
            if (inRange) {
                // 起始期间
                pointPeriodId = periodMember.getId();
                break;
            }
            if (periodMember.getEndDate().before(currentDate)) {
                inHistoryCount++;
            }
        }
        return Pair.of(pointPeriodId, inHistoryCount == predictPeriodScope.size());
    }

    /**
     * 取得看板中用途为流动性缺口分析的图表组合
     */
    private AnalyseTplChartCombinaDTO getChartDTOByUseType(AnalyseTplLargeBoardDTO tplLargeBoardByDB) {
        if (EmptyUtil.isEmpty(tplLargeBoardByDB)) {
            return null;
        }
        List<AnalyseTplChartCombinaDTO> chartLineDTO = tplLargeBoardByDB.getChartCombinaDTO();
        if (EmptyUtil.isEmpty(chartLineDTO)) {
            return null;
        }
        // Only the first combination whose use type is set and passes
        // UseTypeEnum.isLiquidityGapAnalyse is used; any others on the board are ignored. A
        // missing board or an empty combination list gives null, which callers treat as nothing to
        // chart.
        return chartLineDTO.stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getUseType()) && UseTypeEnum.isLiquidityGapAnalyse(i.getUseType()))
                .findFirst()
                .orElse(null);
    }
}
