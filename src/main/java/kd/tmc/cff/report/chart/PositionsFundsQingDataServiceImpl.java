/*
 * Builds the rows and chart settings for a position chart that shows one fund balance per period,
 * with a shaded band between a capital floor and a capital ceiling. getDataSet reads the chart
 * template and picks the series whose index item is the period-end balance. It then evaluates that
 * series' bracketed expression once per period, in start-date order, through
 * handleSingleDimExpress or handleMultiDimExpress. Those handlers gather forecast, business and
 * opening amounts and pass them to the formula engine. One shared
 * AnalyseReportDimExpressExecuteDTO carries a running balance from period to period. getDataSet
 * also writes the band bounds and the first and last period names into paramMap, and
 * buildDiagramParamMap reads them back; TDA view and preview use fixed sample values instead.
 */
package kd.tmc.cff.report.chart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDimExpressExecuteDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartLineDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Chart data service whose getCols, getDataSet and buildDiagramParamMap all work on the caller's
 * paramMap. The two columns declared in getCols, a month string and a balance number, must match
 * the rows that getDataSet and getPreviewDataSet create.
 */
public class PositionsFundsQingDataServiceImpl extends AbstractDecisionDataService {

    private static final Log logger = LogFactory.getLog(PositionsFundsQingDataServiceImpl.class);


    /**
     * Returns chart display settings: one series entry holding the floor-to-ceiling mark area, a
     * bar width, a start angle and a hidden value label. In TDA view it first writes fixed bounds
     * of 395 and 420 and the first and twelfth month names into paramMap, so the band sits among
     * the sample rows of getPreviewDataSet, whose balances range from 343.96 to 456.08. Outside
     * TDA view, settings are built only when the template holds a position-analysis chart line,
     * and that line's name becomes the title. Without such a line the returned map is empty.
     */
    @Override
    public Map<String, Object> buildDiagramParamMap(Map<String, Object> paramMap) {
        Map<String, Object> diagramMap = new HashMap<>(8);
        if (isTdaView(paramMap)) {
            paramMap.put("capitalFloor", 395);
            paramMap.put("capitalCeiling", 420);
            paramMap.put("capitalStartPeriodName", "1月");
            paramMap.put("capitalEndPeriodName", "12月");
            JSONArray series = new JSONArray();
            JSONObject seriesDetail = new JSONObject();
            seriesDetail.put("markArea", buildMarkAreaJsonObject(paramMap));
            seriesDetail.put("barWidth", 10);
            seriesDetail.put("starAngle", 90);
            seriesDetail.put("label", buildLabelJsonObject());
            series.add(seriesDetail);
            diagramMap.put("content.config.charts.series", series);
            return diagramMap;
        }
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = getTplLargeBoardByDB(paramMap);
        AnalyseTplChartLineDTO tplChartLineDTO = getChartLineDTO(tplLargeBoardByDB);
        if (null != tplChartLineDTO) {
            // 预览
            if (isPreview(paramMap)) {
                // Preview writes the same fixed bounds as TDA view, because getDataSet returns the
                // sample rows in preview and never stores real bounds.
                paramMap.put("capitalFloor", 395);
                paramMap.put("capitalCeiling", 420);
                paramMap.put("capitalStartPeriodName", "1月");
                paramMap.put("capitalEndPeriodName", "12月");
            }
            diagramMap.put("title", tplChartLineDTO.getName());
            JSONArray series = new JSONArray();
            JSONObject seriesDetail = new JSONObject();
            // The mark area reads capitalFloor, capitalCeiling and the two period names from
            // paramMap. Outside preview, only getDataSet writes these values, so it must run on
            // the same map before this call. Otherwise the band corners hold null.
            seriesDetail.put("markArea", buildMarkAreaJsonObject(paramMap));
            seriesDetail.put("barWidth", 10);
            seriesDetail.put("starAngle", 90);
            seriesDetail.put("label", buildLabelJsonObject());
            series.add(seriesDetail);
            diagramMap.put("content.config.charts.series", series);
        }
        return diagramMap;
    }


    /**
     * Each column is described as a key, a display label loaded through ResManager from a resource
     * id with a default text, a Qing field type code, and a trailing false flag. The keys "month"
     * and "balance" must equal the field names passed to createRow in getDataSet and
     * getPreviewDataSet.
     */
    @Override
    public List<Object[]> getCols(Map<String, Object> paramMap) {
        //设置字段，参数依次为：列字段Key、列字段名、列字段的值类型
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"month", ResManager.loadKDString("期间", "PositionsFundsQingDataPlugin_1", "tmc-cff-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"balance", ResManager.loadKDString("资金余额", "PositionsFundsQingDataPlugin_2", "tmc-cff-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }


    /**
     * 组装数据集
     */
    @Override
    public DataSet getDataSet(Map<String, Object> paramMap) {
        // TDA view and preview skip every query and return the twelve fixed sample rows;
        // buildDiagramParamMap supplies matching fixed bounds for those modes.
        if (isTdaView(paramMap) || isPreview(paramMap)) {
            return getPreviewDataSet();
        }
        // Each missing piece of configuration below ends the method with null rather than an empty
        // data set. The pieces checked are the chart line, its series entries, a
        // period-end-balance series, that series' data setting, and the data setting's expression.
        AnalyseReportQueryDTO queryDTO = getAnalyseReportQueryDTO(paramMap);
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = getTplLargeBoardByDB(paramMap);
        AnalyseTplChartLineDTO tplChartLineDTO = getChartLineDTO(tplLargeBoardByDB);
        if (null == tplChartLineDTO) {
            return null;
        }
        // The system and model returned here are read throughout the per-period loop and by every
        // loader the handlers call.
        FundPlanSystem system = validateSystem(queryDTO.getSystemId());
        PredictionModelDTO modelDTO = validateModel(queryDTO.getPredictModelId());
        List<ChartSeriesEntryDTO> seriesEntries = tplChartLineDTO.getSeriesEntries();
        if (EmptyUtil.isEmpty(seriesEntries)) {
            return null;
        }
        // Only the first series entry whose index item equals PERIOD_END_BALANCE is evaluated. All
        // other series entries of the chart line are ignored.
        ChartSeriesEntryDTO chartSeriesEntryDTO = seriesEntries.stream().filter(i -> Objects.equals(IndexItemEnum.PERIOD_END_BALANCE.getValue(), i.getIndexItems()))
                .findFirst().orElse(null);
        if (EmptyUtil.isEmpty(chartSeriesEntryDTO)) {
            return null;
        }
        ChartSeriesEntryDimInfoDTO dataSetting = null;
        String dataSettingStr = chartSeriesEntryDTO.getDataSetting();
        if (EmptyUtil.isNoEmpty(dataSettingStr)) {
            dataSetting = CffSerializeUtil.deserializeJson(dataSettingStr, ChartSeriesEntryDimInfoDTO.class);
        }
        if (null == dataSetting) {
            return null;
        }
        if (EmptyUtil.isEmpty(dataSetting.getExpress())) {
            return null;
        }
        // A missing reportData value becomes an empty string before
        // CffSerializeUtil.deCompressList turns it into GPT report rows. The raw string is also
        // handed to the execute DTO as the GPT result.
        String reportDataJson = CommonUtils.getStringValueOrDefault(paramMap.get("reportData"), "");
        List<GPTReportDataDTO> gptReportDataDTOS = CffSerializeUtil.deCompressList(CommonUtils.getStringValueOrDefault(reportDataJson, ""), GPTReportDataDTO.class);
        //如果是预测底稿反查，则进行实时计算
        if (queryDTO.isPredictionRecord()) {
            PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, modelDTO, system);
        } else if (isGPTSessionView(paramMap)) {
            PredictionRecordHelper.doCalculateSubjectUpdateByGPTSessionResult(modelDTO, system, gptReportDataDTOS);
        }
        //币别维表的汇率信息
        Map<Object, BigDecimal> exchangeRate = initExchangeRate(queryDTO, system);

        // Subjects are split by input type. Stock in/out subjects feed the forecast-flow loaders,
        // and period-begin subjects feed the opening-amount loaders. The period-begin set is
        // stored in the execute DTO as predictPeriodIds.
        Set<Long> predictSubjectIds = modelDTO.getSubjectIds(PredictionInputTypeEnum::isStockInOut);
        Set<Long> periodSubjectIds = modelDTO.getSubjectIds(PredictionInputTypeEnum::isPeriodBegin);
        boolean isGptOrPredictPreview = queryDTO.isPredictionRecord() || isGPTSessionView(paramMap);
        if (isGptOrPredictPreview) {
            //预测底稿或GPT会话只取末级的收支科目
            predictSubjectIds = PredictionRecordHelper.getLastLevelStockInOutSubjectIds(modelDTO, system);
        }
        //公式科目集合信息
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = modelDTO.getFormulaMap();
        //期间成员
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Keeps only periods inside the query's prediction scope and sorts them by start date,
        // with null start dates last. Ascending order is required because a period's balance can
        // be carried into the next one through lastPeriodBeginAmount on the shared execute DTO.
        List<PeriodMember> sortedPeriodMembers = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(v -> queryDTO.getPredictPeriodScope().contains(v.getId()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        CashSettingDefineEntryDTO cashSetting = getCashSettingByOrgId(queryDTO);
        // One execute DTO is reused for every period. Only the period member is replaced on each
        // pass, while the lastPeriodBeginAmount set inside the handlers persists across passes and
        // forms the running balance.
        AnalyseReportDimExpressExecuteDTO expressExecuteDTO = new AnalyseReportDimExpressExecuteDTO();
        expressExecuteDTO.setSystem(system);
        expressExecuteDTO.setQueryDTO(queryDTO);
        expressExecuteDTO.setDataSetting(dataSetting);
        expressExecuteDTO.setFormulaMap(formulaMap);
        expressExecuteDTO.setPredictSubjectIds(predictSubjectIds);
        expressExecuteDTO.setPredictPeriodIds(periodSubjectIds);
        expressExecuteDTO.setTplChartLineDTO(tplChartLineDTO);
        expressExecuteDTO.setExchangeRate(exchangeRate);
        expressExecuteDTO.setGptOpen(isGPTSessionView(paramMap));
        expressExecuteDTO.setGptResult(reportDataJson);
        expressExecuteDTO.setGptReportDataDTOList(gptReportDataDTOS);
        // Floor and ceiling from the organisation's cash setting are converted from unit ONE into
        // the query's amount unit, the same conversion the handlers apply to amounts. A missing or
        // unknown unit code falls back to ONE through getOrDefault.
        BigDecimal capitalFloor = AmountUtil.convert(AmountUnitEnum.ONE,
                CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                        AmountUnitEnum.ONE), cashSetting.getCapitalFloor());
        BigDecimal capitalCeiling = AmountUtil.convert(AmountUnitEnum.ONE,
                CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                        AmountUnitEnum.ONE), cashSetting.getCapitalCeiling());
        // Trace with periods Jan (ended), Feb (contains the query date) and Mar (future). Jan
        // loads opening amounts dated from its start, adds its flows, and is not carried. Feb does
        // the same, yields for example 100, and stores it. Mar loads no opening amounts, computes
        // flows of 20, adds the stored 100 to give 120, and stores 120 for the period after it.
        List<Object[]> valueList = new ArrayList<>(sortedPeriodMembers.size());
        for (PeriodMember periodMember : sortedPeriodMembers) {
            expressExecuteDTO.setPeriodMember(periodMember);
            BigDecimal balance;
            // A multi-dimension setting refers to named dimension combinations in brackets.
            // Otherwise the brackets hold subject ids directly.
            if (dataSetting.isMultiDimCompute()) {
                balance = handleMultiDimExpress(expressExecuteDTO);
            } else {
                balance = handleSingleDimExpress(expressExecuteDTO);
            }
            valueList.add(new Object[]{periodMember.getName(), balance});
        }
        // Bounds and the first and last period names go back into the caller's paramMap for
        // buildDiagramParamMap. When no period is in scope, the names are not written and only the
        // bounds are set.
        paramMap.put("capitalFloor", capitalFloor);
        paramMap.put("capitalCeiling", capitalCeiling);
        if (EmptyUtil.isNoEmpty(sortedPeriodMembers)) {
            paramMap.put("capitalStartPeriodName", sortedPeriodMembers.get(0).getName());
            paramMap.put("capitalEndPeriodName", sortedPeriodMembers.get(sortedPeriodMembers.size() - 1).getName());
        }
        // Row keys and types mirror getCols: a string period name and a BigDecimal balance for
        // each sorted period.
        List<String> valueRowKeys = new ArrayList<>(2);
        valueRowKeys.add("month");
        valueRowKeys.add("balance");
        List<DataType> dataTypes = new ArrayList<>(2);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.BigDecimalType);
        return createRow(this.getClass().getName(), valueRowKeys.toArray(new String[0]), dataTypes.toArray(new DataType[]{}), valueList);
    }

    /**
     * Computes one period's balance for an expression that names dimension combinations. Each
     * compute entry becomes a DimensionInfoBean, and the fill helper produces the full set of
     * combinations and the expression to evaluate. Amounts come from one source: GPT rows,
     * prediction-record data, or stored forecasts plus opening amounts. Each combination is bound
     * to a variable before evaluation, and outside GPT mode the carried balance on the DTO is read
     * and updated.
     */
    private BigDecimal handleMultiDimExpress(AnalyseReportDimExpressExecuteDTO expressExecuteDTO) {
        FundPlanSystem system = expressExecuteDTO.getSystem();
        AnalyseReportQueryDTO queryDTO = expressExecuteDTO.getQueryDTO();
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = expressExecuteDTO.getFormulaMap();
        Set<Long> predictSubjectIds = expressExecuteDTO.getPredictSubjectIds();
        Set<Long> predictPeriodIds = expressExecuteDTO.getPredictPeriodIds();
        PeriodMember periodMember = expressExecuteDTO.getPeriodMember();
        AnalyseTplChartLineDTO tplChartLineDTO = expressExecuteDTO.getTplChartLineDTO();
        Map<Object, BigDecimal> exchangeRate = expressExecuteDTO.getExchangeRate();
        ChartSeriesEntryDimInfoDTO dataSetting = expressExecuteDTO.getDataSetting();
        String express = dataSetting.getExpress();
        //科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dataSetting.getDimComputeInfo();
        //所有维度信息
        Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap = dimComputeInfo.stream().filter(i -> Objects.nonNull(i.getDimCombinaList()))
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
        //添加所有维度信息
        Map<String, DimensionInfoBean> allDimensionInfoBeanMap = new HashMap<>(dimComputeInfo.size());
        // The helper fills allDimensionInfoBeanMap from the source map and formulaMap and returns
        // the expression that is actually evaluated. The substitution loop below replaces each map
        // key where it appears as [key] in that expression.
        String expressUpdated = fillMultiDimAndReturnUpdateExpress(allDimensionInfoBeanMap, sourceDimensionInfoBeanMap, formulaMap, subjectDim.getId(), express);
        //没有可计算的维度组合时返回0
        if (EmptyUtil.isEmpty(allDimensionInfoBeanMap)) {
            return BigDecimal.ZERO;
        }
        List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
        // A GPT row is used only if it carries both a period and a subject member and its period
        // equals the current period member. Its bean is copied and reduced to the dimensions named
        // in the template's left-series list. Its replacement value is converted to the query unit
        // and merged into the in/out group, the opening group, or both, depending on which subject
        // set holds the subject.
        if (expressExecuteDTO.isGptOpen()) {
            List<GPTReportDataDTO> reportDataDTO = expressExecuteDTO.getGptReportDataDTOList();
            if (EmptyUtil.isNoEmpty(reportDataDTO)) {
                AmountUnitEnum amountUnitEnum = CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                        AmountUnitEnum.ONE);
                Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
                String leftSeriesDim = CommonUtils.getStringValueOrDefault(tplChartLineDTO.getLeftSeriesDim(), "");
                // leftSeriesDim is a comma-separated list of dimension numbers, and the main
                // dimensions whose number appears in it form the kept id set. A blank value splits
                // into one empty string, which matches no dimension.
                Set<String> mainDimSet = Arrays.stream(leftSeriesDim.split(",")).collect(Collectors.toSet());
                Set<Long> mainDimIdSet = system.getMainDimList().stream().filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId).collect(Collectors.toSet());
                AnalyseDimensionGroupDataDTO inOutCollectGroupDataDTO = new AnalyseDimensionGroupDataDTO("cff_inoutcollect");
                AnalyseDimensionGroupDataDTO periodBeginGroupDataDTO = new AnalyseDimensionGroupDataDTO("cff_openingamount");
                for (GPTReportDataDTO gptReportDataDTO : reportDataDTO) {
                    ReportDataDTO dataDTO = gptReportDataDTO.getDataDTO();
                    Object periodMemId = dataDTO.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId());
                    Object subjectMemId = dataDTO.getDimensionInfoBean().getMemberByDimensionId(subjectDim.getId());
                    if (EmptyUtil.isEmpty(periodMemId) || EmptyUtil.isEmpty(subjectMemId)) {
                        continue;
                    }
                    if (!Objects.equals(periodMember.getId(), periodMemId)) {
                        continue;
                    }
                    DimensionInfoBean copy = dataDTO.getDimensionInfoBean().copy();
                    copy.removeDimensionInfoIf(i -> !mainDimIdSet.contains(i));
                    BigDecimal convertUnit = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, gptReportDataDTO.getReplaceValue());
                    if (predictSubjectIds.contains(subjectMemId)) {
                        inOutCollectGroupDataDTO.putAndMergeData(copy, convertUnit);
                    }
                    if (predictPeriodIds.contains(subjectMemId)) {
                        periodBeginGroupDataDTO.putAndMergeData(copy, convertUnit);
                    }
                }
                allData.add(inOutCollectGroupDataDTO); //收支预测数据
                // In GPT mode both handlers return before lastPeriodBeginAmount is ever set. This
                // check therefore always passes, and every period uses its own opening rows.
                if (EmptyUtil.isEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                    allData.add(periodBeginGroupDataDTO); //期初预测数据
                }
            }
        } else if (queryDTO.isPredictionRecord()) {
            // Prediction-record data can include a "cff_openingamount" group. Once an earlier
            // period has been carried, that group is removed so the carried balance is not joined
            // by a second opening figure.
            List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getPredictionAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, tplChartLineDTO, allDimensionInfoBeanMap, periodMember, predictSubjectIds, predictPeriodIds, exchangeRate);
            // 第二个周期开始不使用期初金额了
            if (EmptyUtil.isNoEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                predictAmtByParam.removeIf(i -> Objects.equals(i.getDataType(), "cff_openingamount"));
            }
            allData.addAll(predictAmtByParam);
        } else {
            // A normal query always loads forecast-flow groups for the in/out subjects. It loads
            // opening groups only while no balance has been carried yet.
            List<AnalyseDimensionGroupDataDTO> predictDataDimAmountMap = getAnalyseDimensionGroupDataListByDimensionScope(system, queryDTO, allDimensionInfoBeanMap, predictSubjectIds, periodMember, tplChartLineDTO, exchangeRate);
            allData.addAll(predictDataDimAmountMap); // 收支预测数据
            //期初预测数据
            if (EmptyUtil.isEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                List<AnalyseDimensionGroupDataDTO> periodBeginDimAmountMap = getAnalyseDimensionGroupDataListByPeriodBeginDimensionScope(system, queryDTO, allDimensionInfoBeanMap, predictPeriodIds, periodMember, tplChartLineDTO, exchangeRate);
                allData.addAll(periodBeginDimAmountMap);
            }
        }
        // Groups are indexed by data type, and when a type occurs twice the first group is kept.
        // Any of the three types read below may be absent, and an absent type then contributes
        // nothing to the variables.
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream().collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");
        Map<String, Object> variableMap = new HashMap<>(8);
        // Each combination gets a symbol x0, x1 and so on in map iteration order. Its [key] in the
        // expression is replaced by that symbol, and the variable starts at zero and adds the
        // matching amounts from the three groups. Example: "[A]-[B]", with business 30 and opening
        // 50 for A and in/out 10 for B, becomes "x0-x1" with x0 = 80 and x1 = 10. The result is
        // 70.
        int idx = 0;
        for (Map.Entry<String, DimensionInfoBean> dimEntry : allDimensionInfoBeanMap.entrySet()) {
            String symbol = "x" + idx++;
            expressUpdated = expressUpdated.replace("[" + dimEntry.getKey() + "]", symbol);
            variableMap.putIfAbsent(symbol, BigDecimal.ZERO);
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
            if (EmptyUtil.isNoEmpty(periodBeginGroupData)) {
                BigDecimal periodBeginAmt = periodBeginGroupData.getDataMap().get(dimEntry.getValue());
                if (periodBeginAmt != null) {
                    variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(periodBeginAmt)));
                }
            }
        }
        // Brackets still present after substitution are stripped before the formula engine
        // evaluates the expression with the variable map.
        expressUpdated = expressUpdated.replaceAll("\\[", "").replaceAll("]", "");
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        // The engine result is converted through its string form. Text that is not a number makes
        // the BigDecimal constructor throw NumberFormatException.
        BigDecimal currentResult = new BigDecimal(result.toString());
        if (expressExecuteDTO.isGptOpen()) {
            return currentResult;
        }
        // Outside GPT mode, a balance carried from an earlier period is added to this period's
        // result. The sum becomes the new carried balance only when the period contains the
        // query's current date or starts after it, so an ended period never becomes the carried
        // value.
        if (EmptyUtil.isNoEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
            currentResult = currentResult.add(expressExecuteDTO.getLastPeriodBeginAmount());
        }
        Date currentDate = queryDTO.getCurrentDate();
        boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
        boolean isFuture = currentDate.before(periodMember.getStartDate());
        if (inRange || isFuture) {
            expressExecuteDTO.setLastPeriodBeginAmount(currentResult);
        }
        return currentResult;
    }

    /**
     * Computes one period's balance for an expression written in subject ids, such as
     * "[101]+[102]". It parses the ids, and the fill helper expands them into allSubjects and an
     * updated expression. The subjects are split into in/out and period-begin lists, and
     * subject-keyed amounts are gathered from GPT rows, prediction records, or stored forecasts
     * with opening amounts. One variable is bound per subject, and the carried balance follows the
     * same rule as handleMultiDimExpress.
     */
    private BigDecimal handleSingleDimExpress(AnalyseReportDimExpressExecuteDTO expressExecuteDTO) {
        FundPlanSystem system = expressExecuteDTO.getSystem();
        AnalyseReportQueryDTO queryDTO = expressExecuteDTO.getQueryDTO();
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = expressExecuteDTO.getFormulaMap();
        Set<Long> predictSubjectIds = expressExecuteDTO.getPredictSubjectIds();
        Set<Long> predictPeriodIds = expressExecuteDTO.getPredictPeriodIds();
        PeriodMember periodMember = expressExecuteDTO.getPeriodMember();
        Map<Object, BigDecimal> exchangeRate = expressExecuteDTO.getExchangeRate();
        ChartSeriesEntryDimInfoDTO dataSetting = expressExecuteDTO.getDataSetting();
        String express = dataSetting.getExpress();
        //express形如[科目ID]+[科目ID]
        String[] values = FormulaEngine.extractVariables(express);
        List<Long> subjectIds = new ArrayList<>(16);
        if (EmptyUtil.isNoEmpty(values)) {
            // Every extracted variable must be a numeric id once its brackets are removed,
            // otherwise Long.valueOf throws NumberFormatException. A null or empty extraction
            // leaves subjectIds empty.
            for (String expressUnit : values) {
                expressUnit = expressUnit.replaceAll("\\[", "").replaceAll("]", "");
                subjectIds.add(Long.valueOf(expressUnit));
            }
        }
        //添加所有科目
        List<Long> allSubjects = new ArrayList<>(subjectIds.size());
        String expressUpdated = fillAllSubjectsAndReturnUpdateExpress(allSubjects, subjectIds, formulaMap, express);
        if (EmptyUtil.isEmpty(allSubjects)) {
            return BigDecimal.ZERO;
        }
        // Expanded subjects are split by membership in the stock in/out and period-begin sets. A
        // subject in neither set receives no amount from any source, and its variable stays at
        // zero.
        List<Long> predictIds = allSubjects.stream().filter(predictSubjectIds::contains).collect(Collectors.toList());
        List<Long> periodSubIds = allSubjects.stream().filter(predictPeriodIds::contains).collect(Collectors.toList());
        List<AnalyseDimensionGroupDataDTO> allData = new ArrayList<>(8);
        if (expressExecuteDTO.isGptOpen()) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            List<GPTReportDataDTO> reportDataDTO = expressExecuteDTO.getGptReportDataDTOList();
            if (EmptyUtil.isNoEmpty(reportDataDTO)) {
                AmountUnitEnum amountUnitEnum = CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                        AmountUnitEnum.ONE);
                AnalyseDimensionGroupDataDTO inOutCollectGroupDataDTO = new AnalyseDimensionGroupDataDTO("cff_inoutcollect");
                AnalyseDimensionGroupDataDTO periodBeginGroupDataDTO = new AnalyseDimensionGroupDataDTO("cff_openingamount");
                for (GPTReportDataDTO gptReportDataDTO : reportDataDTO) {
                    ReportDataDTO dataDTO = gptReportDataDTO.getDataDTO();
                    Object subjectMemId = dataDTO.getDimensionInfoBean().getMemberByDimensionId(subjectDim.getId());
                    Object periodMemId = dataDTO.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId());
                    if (EmptyUtil.isEmpty(periodMemId) || EmptyUtil.isEmpty(subjectMemId)) {
                        continue;
                    }
                    if (!Objects.equals(periodMember.getId(), periodMemId)) {
                        continue;
                    }
                    BigDecimal convertUnit = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, gptReportDataDTO.getReplaceValue());
                    // GPT amounts are keyed by the subject dimension alone, the same key shape
                    // built with DimensionInfoBean.of for the variable lookups further down.
                    DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(subjectMemId));
                    if (predictIds.contains(subjectMemId)) {
                        inOutCollectGroupDataDTO.putAndMergeData(dimensionInfoBean, convertUnit);
                    }
                    if (periodSubIds.contains(subjectMemId)) {
                        periodBeginGroupDataDTO.putAndMergeData(dimensionInfoBean, convertUnit);
                    }
                }
                allData.add(inOutCollectGroupDataDTO); //收支预测数据
                if (EmptyUtil.isEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                    allData.add(periodBeginGroupDataDTO); //期初预测数据
                }
            }
        } else if (queryDTO.isPredictionRecord()) {
            // Prediction-record data for both subject lists is fetched in one repository call,
            // with the lists wrapped as sets through CommonUtils.getEmptySetIfNull.
            List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getPredictionAnalyseDimensionGroupDataListBySubjectId(queryDTO, system, periodMember, CommonUtils.getEmptySetIfNull(predictIds), CommonUtils.getEmptySetIfNull(periodSubIds), exchangeRate);
            // 第二个周期开始不使用期初金额了
            if (EmptyUtil.isNoEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                predictAmtByParam.removeIf(i -> Objects.equals(i.getDataType(), "cff_openingamount"));
            }
            allData.addAll(predictAmtByParam);
        } else {
            // A normal query always loads forecast flows for the in/out subjects. It loads opening
            // amounts for the period-begin subjects only while nothing has been carried.
            List<AnalyseDimensionGroupDataDTO> predictAmtByParam = getAnalyseDimensionGroupDataListBySubjectIdAndDate(queryDTO, system, predictIds, periodMember, exchangeRate);
            allData.addAll(predictAmtByParam);
            //期初预测数据
            if (EmptyUtil.isEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
                List<AnalyseDimensionGroupDataDTO> periodBeginByParam = getAnalyseDimensionGroupDataListByPeriodBeginSubjectId(queryDTO, system, periodSubIds, periodMember, exchangeRate);
                allData.addAll(periodBeginByParam);
            }
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<String, AnalyseDimensionGroupDataDTO> dataGroupMap = allData.stream().collect(Collectors.toMap(AnalyseDimensionGroupDataDTO::getDataType, Function.identity(), (a, b) -> a));
        AnalyseDimensionGroupDataDTO predictDataFromInoutCollect = dataGroupMap.get("cff_inoutcollect");
        AnalyseDimensionGroupDataDTO predictDataFromBizData = dataGroupMap.get("fbd_predict_biz_data");
        AnalyseDimensionGroupDataDTO periodBeginGroupData = dataGroupMap.get("cff_openingamount");
        // With business data present, each business entry whose subject is a formula subject in
        // formulaMap is appended to the expression as "+([id])". The plus is left out when the
        // builder is empty. Example: "[101]" and formula subject 205 become "[101]+([205])".
        // Entries without a subject member, or whose subject is not in formulaMap, are skipped.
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
        Map<String, Object> variableMap = new HashMap<>(8);
        int idx = 0;
        // One symbol per subject in allSubjects, replaced where the expression holds [subjectId].
        // Its value is zero plus the business, in/out and opening amounts stored under the
        // subject-only key.
        for (Long subjectId : allSubjects) {
            String symbol = "x" + idx++;
            expressUpdated = expressUpdated.replaceAll("\\[" + subjectId + "]", symbol);
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(subjectId));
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
            if (EmptyUtil.isNoEmpty(periodBeginGroupData)) {
                BigDecimal periodBeginAmt = periodBeginGroupData.getDataMap().get(dimensionInfoBean);
                if (periodBeginAmt != null) {
                    variableMap.computeIfPresent(symbol, (k, v) -> ((BigDecimal) v).add(CommonUtils.getValueIfNull(periodBeginAmt)));
                }
            }
        }
        expressUpdated = expressUpdated.replaceAll("\\[", "").replaceAll("]", "");
        Object result = executeByFormulaEngine(expressUpdated, variableMap);
        BigDecimal currentResult = new BigDecimal(result.toString());
        if (expressExecuteDTO.isGptOpen()) {
            return currentResult;
        }
        // Same carry rule as the multi-dimension path: an existing carried balance is added, and
        // the result is stored only for a period that contains the query date or lies after it.
        if (EmptyUtil.isNoEmpty(expressExecuteDTO.getLastPeriodBeginAmount())) {
            currentResult = currentResult.add(expressExecuteDTO.getLastPeriodBeginAmount());
        }
        Date currentDate = queryDTO.getCurrentDate();
        boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
        boolean isFuture = currentDate.before(periodMember.getStartDate());
        if (inRange || isFuture) {
            expressExecuteDTO.setLastPeriodBeginAmount(currentResult);
        }
        return currentResult;
    }

    //获取维度条件下的计算值
    private List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByDimensionScope(FundPlanSystem system, AnalyseReportQueryDTO queryDTO, Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> predictSubjectIds, PeriodMember periodMember, AnalyseTplChartLineDTO tplChartLineDTO, Map<Object, BigDecimal> exchangeRate) {
        // From combinations whose subject is an in/out subject, collects the member ids of each
        // dimension as a set. These sets become the query filters. If no subject member is
        // collected, no query runs and an empty list is returned.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (EmptyUtil.isEmpty(subjectId) || !predictSubjectIds.contains(subjectId)) {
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
        Set<Long> subjectIds = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(subjectIds)) {
            return new ArrayList<>(0);
        }
        // Org, currency and subject filters always apply. Optional dimensions recognised as
        // SETLTMENT or COMPANY are added as main filters keyed by their number, and CUSTOM ones go
        // into customMap keyed by dimension id. An optional dimension with no collected members or
        // no recognised kind adds no filter.
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), new ArrayList<>(subjectIds));
        Map<Long, List<Long>> customMap = new HashMap<>(4);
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
            }
        }
        // The repository is queried for the period's start and end dates and returns forecast
        // lists keyed by data type.
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setCustomDimMap(customMap);
        predictDataQueryDTO.setStartDate(periodMember.getStartDate());
        predictDataQueryDTO.setEndDate(periodMember.getEndDate());
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        // A blank left-series list ends the method with an empty list, even though the repository
        // query has already run.
        String leftSeriesDim = tplChartLineDTO.getLeftSeriesDim();
        if (EmptyUtil.isEmpty(leftSeriesDim)) {
            return new ArrayList<>(0);
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Date startDate = periodMember.getStartDate();
        Date endDate = periodMember.getEndDate();
        // Period members lying wholly inside this period form the allowed id set, and a null start
        // or end leaves that side open. For example, a quarter period admits its own member and
        // its three months, but not a month that runs past the quarter's end.
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> (startDate == null || !i.getStartDate().before(startDate)) && (endDate == null || !i.getEndDate().after(endDate))).map(DimMember::getId).collect(Collectors.toSet());
        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMap.size());
        //剔除不在范围内的期间
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMap.entrySet()) {
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());
            // A record's period value is taken from its first period-dimension entry. A Date value
            // is tested against the period's date range and a member id against the allowed set. A
            // record with no period value is dropped.
            for (PredictData predictData : predictDataList) {
                List<Dimension> dimensionList = predictData.getDimensionList();
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                Object periodMemId = null;
                for (int i = 0; i < dimensionList.size(); i++) {
                    Dimension dimension = dimensionList.get(i);
                    if (dimension.getDimType().isPeriodDim()) {
                        periodMemId = dimensionValueList.get(i);
                        break;
                    }
                }
                if (periodMemId instanceof Date) {
                    if (DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                        filterData.add(predictData);
                    }
                } else if (EmptyUtil.isNoEmpty(periodMemId)) {
                    if (periodIdSet.contains(periodMemId)) {
                        filterData.add(predictData);
                    }
                }
            }
            predictDataFilterMap.put(entryRow.getKey(), filterData);
        }
        // The left-series dimension numbers are turned into ids. buildDimensionGroupByPredictData
        // then receives a predicate that is true for every dimension outside that set.
        Set<String> mainDimSet = Arrays.stream(leftSeriesDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList().stream().filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId).collect(Collectors.toSet());
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataFilterMap, dimId -> !mainDimIdSet.contains(dimId), system);
    }

    //获取维度条件下的计算值-期初数据
    private List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByPeriodBeginDimensionScope(FundPlanSystem system, AnalyseReportQueryDTO queryDTO, Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> predictPeriodIds, PeriodMember periodMember, AnalyseTplChartLineDTO tplChartLineDTO, Map<Object, BigDecimal> exchangeRate) {
        // Member ids per dimension are gathered by getDimMapByDimensionInfo for the period-begin
        // subjects. Opening amounts are then filtered by org, currency and subject, plus every
        // optional dimension that has members. Unlike the flow loader, all optional dimensions go
        // into customMap keyed by dimension id, whatever their kind.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Map<String, List<Long>> tplMainDimMap = new HashMap<>();
        Map<Long, Set<Long>> dimMap = getDimMapByDimensionInfo(allDimensionInfoBeanMap, predictPeriodIds, subjectDim);
        Set<Long> formulaSubjectScope = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(formulaSubjectScope)) {
            return new ArrayList<>(0);
        }
        tplMainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), new ArrayList<>(formulaSubjectScope));
        Map<Long, List<Long>> customMap = new HashMap<>(4);
        List<Dimension> optionDimensions = system.getOptionDimensionByDimType();
        for (Dimension optionDimension : optionDimensions) {
            Set<Long> formulaScope = dimMap.get(optionDimension.getId());
            if (EmptyUtil.isEmpty(formulaScope)) {
                continue;
            }
            List<Long> scopeList = new ArrayList<>(formulaScope);
            if (EmptyUtil.isEmpty(scopeList)) {
                continue;
            }
            customMap.put(optionDimension.getId(), scopeList);
        }
        List<OpeningAmountDTO> openingAmountDTOList = loadOpeningAmountDataByDateType(queryDTO, null, tplMainDimMap, customMap, periodMember);
        if (EmptyUtil.isEmpty(openingAmountDTOList)) {
            return new ArrayList<>(0);
        }
        String leftSeriesDim = tplChartLineDTO.getLeftSeriesDim();
        if (EmptyUtil.isEmpty(leftSeriesDim)) {
            return new ArrayList<>(0);
        }
        // All opening rows end up in one group typed "cff_openingamount", returned as a
        // single-element list.
        AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
        groupDataDTO.setDataType("cff_openingamount");
        Set<String> mainDimSet = Arrays.stream(leftSeriesDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList().stream().filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId).collect(Collectors.toSet());
        List<Dimension> mainDimList = system.getMainDimList();
        AmountUnitEnum amountUnitEnum = CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                AmountUnitEnum.ONE);
        // Maps every member of every main dimension to its dimension id, and a member id found in
        // two dimensions keeps the first. This map tells which dimension each of an opening row's
        // three custom members belongs to. A custom member missing from it is left out of the
        // row's key.
        Map<Long, Long> memberDimIdMap = mainDimList.stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, DimMember::getDimensionId, (v1, v2) -> v1));
        for (OpeningAmountDTO openingAmountDTO : openingAmountDTOList) {
            List<Long> dimIds = new ArrayList<>(mainDimList.size());
            List<Object> dimVal = new ArrayList<>(mainDimList.size());
            // Only ORG, CURRENCY and SUBJECTS main dimensions take values from the opening row.
            // Other main dimensions contribute nothing to the key.
            for (Dimension dimension : mainDimList) {
                DimensionType dimType = dimension.getDimType();
                switch (dimType) {
                    case ORG:
                        dimIds.add(dimension.getId());
                        dimVal.add(openingAmountDTO.getOrgId());
                        break;
                    case CURRENCY:
                        dimIds.add(dimension.getId());
                        dimVal.add(openingAmountDTO.getCurrencyMemId());
                        break;
                    case SUBJECTS:
                        dimIds.add(dimension.getId());
                        dimVal.add(openingAmountDTO.getSubjectId());
                        break;
                }
            }
            Long customMemId1 = memberDimIdMap.get(openingAmountDTO.getCustomMember1());
            if (EmptyUtil.isNoEmpty(customMemId1)) {
                dimIds.add(customMemId1);
                dimVal.add(openingAmountDTO.getCustomMember1());
            }
            Long customMemId2 = memberDimIdMap.get(openingAmountDTO.getCustomMember2());
            if (EmptyUtil.isNoEmpty(customMemId2)) {
                dimIds.add(customMemId2);
                dimVal.add(openingAmountDTO.getCustomMember2());
            }
            Long customMemId3 = memberDimIdMap.get(openingAmountDTO.getCustomMember3());
            if (EmptyUtil.isNoEmpty(customMemId3)) {
                dimIds.add(customMemId3);
                dimVal.add(openingAmountDTO.getCustomMember3());
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            // The key keeps only dimensions named in the left-series list. Rows that differ only
            // in other dimensions therefore fall under one key in putAndMergeData.
            for (int i = 0; i < dimIds.size(); i++) {
                Long dimId = dimIds.get(i);
                if (!mainDimIdSet.contains(dimId)) {
                    continue;
                }
                dimensionInfoBean.addDimensionInfo(dimId, dimVal.get(i));
            }
            // A row with a currency member has its amount multiplied by that currency's rate,
            // defaulting to one, and a null amount first passes through getValueIfNull. Example:
            // 1000 at rate 7.1 becomes 7100 before the unit conversion. The DTO is changed in
            // place.
            int currencyIndex = dimIds.indexOf(currencyDim.getId());
            if (currencyIndex != -1) {
                Object currencyIdObj = dimVal.get(currencyIndex);
                if (EmptyUtil.isNoEmpty(currencyIdObj)) {
                    Long originalCurrencyId = (Long) currencyIdObj;
                    BigDecimal convertedValue = CommonUtils.getValueIfNull(openingAmountDTO.getPredictionAmount()).multiply(exchangeRate.getOrDefault(originalCurrencyId, BigDecimal.ONE));
                    openingAmountDTO.setPredictionAmount(convertedValue);
                }
            }
            BigDecimal convertByUnit = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, openingAmountDTO.getPredictionAmount());
            openingAmountDTO.setPredictionAmount(convertByUnit);
            groupDataDTO.putAndMergeData(dimensionInfoBean, openingAmountDTO.getPredictionAmount());
        }
        return Collections.singletonList(groupDataDTO);
    }

    /**
     * Chooses the date at which opening amounts are read. A period that neither contains the
     * query's current date nor ended before it is read at DateUtils.getCurrentDate(). An ended or
     * current period is read at DateUtils.getLastDay applied to its start date. The callers shown
     * pass null for ruleIds.
     */
    private List<OpeningAmountDTO> loadOpeningAmountDataByDateType(AnalyseReportQueryDTO queryDTO, List<Long> ruleIds, Map<String, List<Long>> tplMainDimMap, Map<Long, List<Long>> customMap, PeriodMember periodMember) {
        List<OpeningAmountDTO> openingAmountDTOList = new ArrayList<>(16);
        Date currentDate = queryDTO.getCurrentDate();
        boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
        boolean isHistory = periodMember.getEndDate().before(currentDate);
        if (!inRange && !isHistory) {
            List<OpeningAmountDTO> futureData = loadOpeningAmount(queryDTO, ruleIds, tplMainDimMap, customMap, DateUtils.getCurrentDate());
            if (EmptyUtil.isNoEmpty(futureData)) {
                openingAmountDTOList.addAll(futureData);
            }
        } else {
            List<OpeningAmountDTO> historyData = loadOpeningAmount(queryDTO, ruleIds, tplMainDimMap, customMap, DateUtils.getLastDay(periodMember.getStartDate(), 1));
            if (EmptyUtil.isNoEmpty(historyData)) {
                openingAmountDTOList.addAll(historyData);
            }
        }
        return openingAmountDTOList;
    }

    /**
     * Returns an empty list without querying when there are no in/out subjects. Records are kept
     * only if their subject is listed and their period passes the same date or member test as the
     * dimension-scope loader. The grouping predicate is true for every dimension except subject.
     */
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListBySubjectIdAndDate(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, List<Long> predictIds, PeriodMember periodMember, Map<Object, BigDecimal> exchangeRate) {
        if (EmptyUtil.isEmpty(predictIds)) {
            return new ArrayList<>(0);
        }
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), predictIds);
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(periodMember.getStartDate());
        predictDataQueryDTO.setEndDate(periodMember.getEndDate());
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Date startDate = periodMember.getStartDate();
        Date endDate = periodMember.getEndDate();
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> (startDate == null || !i.getStartDate().before(startDate)) && (endDate == null || !i.getEndDate().after(endDate))).map(DimMember::getId).collect(Collectors.toSet());

        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMap.size());
        //剔除不在范围内的期间
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMap.entrySet()) {
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());
            for (PredictData predictData : predictDataList) {
                List<Dimension> dimensionList = predictData.getDimensionList();
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                Object subjectId = null;
                Object periodMemId = null;
                // Unlike the dimension-scope loader, this scan does not stop at the first match,
                // so the last period and last subject entries of a record are the ones tested.
                for (int i = 0; i < dimensionList.size(); i++) {
                    Dimension dimension = dimensionList.get(i);
                    if (dimension.getDimType().isPeriodDim()) {
                        periodMemId = dimensionValueList.get(i);
                    }
                    if (dimension.getDimType().isSubjectDim()) {
                        subjectId = dimensionValueList.get(i);
                    }
                }
                if (EmptyUtil.isEmpty(subjectId) || !predictIds.contains(subjectId)) {
                    continue;
                }
                if (periodMemId instanceof Date) {
                    if (DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                        filterData.add(predictData);
                    }
                } else if (EmptyUtil.isNoEmpty(periodMemId)) {
                    if (periodIdSet.contains(periodMemId)) {
                        filterData.add(predictData);
                    }
                }
            }
            predictDataFilterMap.put(entryRow.getKey(), filterData);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataFilterMap, dimId -> !Objects.equals(subjectDim.getId(), dimId), system);
    }

    //根据科目获取期初的预测数据
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByPeriodBeginSubjectId(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, List<Long> periodSubjectIds, PeriodMember periodMember, Map<Object, BigDecimal> exchangeRate) {
        // Opening amounts are filtered by org, currency and the given subjects only, with no
        // custom filter. Rows are keyed by subject alone, so amounts for the same subject share
        // one entry in the group.
        Map<String, List<Long>> tplMainDimMap = new HashMap<>();
        tplMainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), periodSubjectIds);
        List<OpeningAmountDTO> openingAmountDTOList = loadOpeningAmountDataByDateType(queryDTO, null, tplMainDimMap, null, periodMember);
        if (EmptyUtil.isEmpty(openingAmountDTOList)) {
            return new ArrayList<>(0);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
        groupDataDTO.setDataType("cff_openingamount");
        for (OpeningAmountDTO openingAmountDTO : openingAmountDTOList) {
            // Currency conversion runs only when the row names a currency member. The unit
            // conversion that follows runs for every row.
            if (EmptyUtil.isNoEmpty(openingAmountDTO.getCurrencyMemId())) {
                Long originalCurrencyId = openingAmountDTO.getCurrencyMemId();
                BigDecimal convertedValue = CommonUtils.getValueIfNull(openingAmountDTO.getPredictionAmount()).multiply(exchangeRate.getOrDefault(originalCurrencyId, BigDecimal.ONE));
                openingAmountDTO.setPredictionAmount(convertedValue);
            }
            BigDecimal convertByUnit = AmountUtil.convert(AmountUnitEnum.ONE,
                    CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()),
                            AmountUnitEnum.ONE), openingAmountDTO.getPredictionAmount());
            openingAmountDTO.setPredictionAmount(convertByUnit);
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(openingAmountDTO.getSubjectId()));
            groupDataDTO.putAndMergeData(dimensionInfoBean, openingAmountDTO.getPredictionAmount());
        }
        return Collections.singletonList(groupDataDTO);
    }

    //根据科目获取预测数据
    protected List<AnalyseDimensionGroupDataDTO> getPredictionAnalyseDimensionGroupDataListBySubjectId(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PeriodMember periodMember, Set<Long> stockIds, Set<Long> beginPeriodIds, Map<Object, BigDecimal> exchangeRate) {
        // Prediction-record data is loaded through loadAllPredictDataByParamAndDataType, which
        // also receives both subject sets. The result is passed on without the period filtering
        // the stored-forecast loaders apply, and grouping keeps a predicate true for every
        // dimension except subject.
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), CommonUtils.getEmptyListIfNull(stockIds));
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(periodMember.getStartDate());
        predictDataQueryDTO.setEndDate(periodMember.getEndDate());
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadAllPredictDataByParamAndDataType(predictDataQueryDTO, system, queryDTO,
                beginPeriodIds, stockIds);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataMap, dimId -> !Objects.equals(subjectDim.getId(), dimId), system);
    }


    /**
     * Builds the same per-dimension filters as getAnalyseDimensionGroupDataListByDimensionScope,
     * with the subject check made against stockIds. Here the left-series list is checked before
     * the query, and the loaded data is grouped without any period filtering afterwards.
     */
    protected List<AnalyseDimensionGroupDataDTO> getPredictionAnalyseDimensionGroupDataListByDimensionScope(FundPlanSystem system, AnalyseReportQueryDTO analyseReportQueryDTO, AnalyseTplChartLineDTO tplChartLineDTO, Map<String, DimensionInfoBean> allDimensionInfoBeanMap, PeriodMember periodMember, Set<Long> stockIds, Set<Long> beginPeriodIds, Map<Object, BigDecimal> exchangeRate) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (EmptyUtil.isEmpty(subjectId) || !stockIds.contains(subjectId)) {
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
        Set<Long> subjectIds = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(subjectIds)) {
            return new ArrayList<>(0);
        }
        String leftSeriesDim = tplChartLineDTO.getLeftSeriesDim();
        if (EmptyUtil.isEmpty(leftSeriesDim)) {
            return new ArrayList<>(0);
        }
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), getOrgWithSubIds(analyseReportQueryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), getCurrencyIds(analyseReportQueryDTO, system));
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), CommonUtils.getEmptyListIfNull(subjectIds));
        Map<Long, List<Long>> customMap = new HashMap<>(4);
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
            }
        }
        PredictDataQueryDTO queryDTO = new PredictDataQueryDTO();
        queryDTO.setSystemId(analyseReportQueryDTO.getSystemId());
        queryDTO.setPredictModelId(analyseReportQueryDTO.getPredictModelId());
        queryDTO.setMainDimMap(mainDimMap);
        queryDTO.setCustomDimMap(customMap);
        queryDTO.setStartDate(periodMember.getStartDate());
        queryDTO.setEndDate(periodMember.getEndDate());
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadAllPredictDataByParamAndDataType(queryDTO, system, analyseReportQueryDTO,
                beginPeriodIds, stockIds);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        Set<String> mainDimSet = Arrays.stream(leftSeriesDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList().stream().filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId).collect(Collectors.toSet());
        return buildDimensionGroupByPredictData(analyseReportQueryDTO, exchangeRate, predictDataMap, dimId -> !mainDimIdSet.contains(dimId), system);
    }

    /**
     * Twelve fixed month rows used by TDA view and preview. Their column names and types match
     * getCols.
     */
    private DataSet getPreviewDataSet() {
        // 获取样本数据
        List<Object[]> values = new ArrayList<>();
        values.add(new Object[]{"1月", 419.93});
        values.add(new Object[]{"2月", 453.88});
        values.add(new Object[]{"3月", 441.73});
        values.add(new Object[]{"4月", 456.08});
        values.add(new Object[]{"5月", 396.32});
        values.add(new Object[]{"6月", 386.71});
        values.add(new Object[]{"7月", 362.21});
        values.add(new Object[]{"8月", 343.96});
        values.add(new Object[]{"9月", 428.76});
        values.add(new Object[]{"10月", 437.62});
        values.add(new Object[]{"11月", 454.97});
        values.add(new Object[]{"12月", 403.46});
        return createRow(this.getClass().getName(),
                new String[]{"month", "balance"},
                new DataType[]{DataType.StringType, DataType.BigDecimalType},
                values);
    }

    /**
     * Returns the first chart line whose use type is non-empty and passes
     * UseTypeEnum.isPositionAnalyse. The result is null when the board or its chart-line list is
     * empty or none qualifies.
     */
    private AnalyseTplChartLineDTO getChartLineDTO(AnalyseTplLargeBoardDTO tplLargeBoardByDB) {
        if (EmptyUtil.isEmpty(tplLargeBoardByDB)) {
            return null;
        }
        List<AnalyseTplChartLineDTO> chartLineDTO = tplLargeBoardByDB.getChartLineDTO();
        if (EmptyUtil.isEmpty(chartLineDTO)) {
            return null;
        }
        return chartLineDTO.stream().filter(i -> EmptyUtil.isNoEmpty(i.getUseType()) && UseTypeEnum.isPositionAnalyse(i.getUseType())).findFirst().orElse(null);
    }

    /**
     * 值label样例
     */
    private JSONObject buildLabelJsonObject() {
        // Value labels are configured but hidden, because show is false.
        JSONObject label = new JSONObject();
        label.put("color", "#999999");
        label.put("show", false);
        label.put("fontSize", 12);
        label.put("position", "outside");
        label.put("fontStyle", "normal");
        label.put("fontWeight", "normal");
        return label;
    }

    /**
     * markArea样例
     */
    private JSONObject buildMarkAreaJsonObject(Map<String, Object> paramMap) {
        // The mark area holds one data item made of two corner objects. The first carries the
        // floor as name and y value with the start period as x, and the second carries the ceiling
        // with the end period. The area's own label is hidden.
        JSONObject markArea = new JSONObject();
        JSONObject itemStyle = new JSONObject();
        itemStyle.put("color", "rgba(136,223,86,0.18)");
        markArea.put("itemStyle", itemStyle);
        JSONArray data = new JSONArray();
        JSONArray dataDetail = new JSONArray();
        JSONObject col = new JSONObject();
        col.put("name", paramMap.get("capitalFloor"));
        col.put("yAxis", paramMap.get("capitalFloor"));
        col.put("xAxis", paramMap.get("capitalStartPeriodName"));
        JSONObject col2 = new JSONObject();
        col2.put("yAxis", paramMap.get("capitalCeiling"));
        col2.put("xAxis", paramMap.get("capitalEndPeriodName"));
        dataDetail.add(col);
        dataDetail.add(col2);
        data.add(dataDetail);
        markArea.put("data", data);
        JSONObject label = new JSONObject();
        label.put("show", false);
        markArea.put("label", label);
        return markArea;
    }

}
