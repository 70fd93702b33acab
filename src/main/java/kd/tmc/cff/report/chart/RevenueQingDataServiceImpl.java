/*
 * Feeds a light-analysis chart that compares predicted and actual cash inflow, outflow and net
 * inflow for each period in a chosen scope. When the parameters carry no "queryDTO", getDataSet
 * returns fixed sample rows. Otherwise validateAndLoadParam first fills the queryDTO, system and
 * predictionModelDTO fields that every later step reads. Predicted figures come either from a
 * compressed model-session payload or from stored forecast data that is indexed, padded to a full
 * grid, calculated, converted to the report currency and rescaled to the chosen unit; actual
 * figures come from history detail data along the same path. convertDataSet then sums both lists
 * per period by each subject's flow type and emits rows in the column order fixed by
 * getReportColEnums.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cff.business.converter.AnalyseReportDataConvert;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.helper.index.ReportDataIndexQueryMap;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.repository.HistoryInOutDetailRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.ForecastQingReportColEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.CollectionBuildUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收支预测分析的轻分析数据服务
 */
public class RevenueQingDataServiceImpl extends AbstractDecisionDataService {

    private static final Log logger = LogFactory.getLog(RevenueQingDataServiceImpl.class);

    /**
     * Query parameters of the current real-data call, overwritten each time validateAndLoadParam
     * runs. Almost every private method reads them, so those methods only work after that call.
     */
    private AnalyseReportQueryDTO queryDTO;

    /**
     * Fund plan system loaded from the query's system id; it supplies the period, subject, org and
     * currency main dimensions and the system id stamped on every row built here.
     */
    private FundPlanSystem system;

    /**
     * Prediction model whose items give the subject lists and formula structure; loadHistoryData
     * rewrites the input type of its leaf items, so its state after a load differs from its state
     * when loaded.
     */
    private PredictionModelDTO predictionModelDTO;

    /**
     * Only the chart title is filled in, taken from the first stored chart combination whose use
     * type is revenue analysis, and omitted when none is found; preview requests get an empty map.
     */
    @Override
    public Map<String, Object> buildDiagramParamMap(Map<String, Object> paramMap) {
        Map<String, Object> diagramMap = new HashMap<>(8);
        // 预览场景直接返回空结果
        if (isTdaView(paramMap)) {
            return diagramMap;
        }
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = getTplLargeBoardByDB(paramMap);
        AnalyseTplChartCombinaDTO combinaDTO = getChartDTO(tplLargeBoardByDB);
        if (null != combinaDTO) {
            diagramMap.put("title", combinaDTO.getName());
        }
        return diagramMap;
    }

    /**
     * Builds one column descriptor per entry of getReportColEnums, in that order, as key,
     * localized name, Qing field type and a constant false; this order must match the value arrays
     * built by getPreViewData and convertDataSet.
     */
    @Override
    public List<Object[]> getCols(Map<String, Object> paramMap) {
        List<Object[]> fields = new ArrayList<>(10);
        for (ForecastQingReportColEnum reportColEnum : getReportColEnums()) {
            fields.add(new Object[]{reportColEnum.getValue(), reportColEnum.getName().loadKDString(), reportColEnum.getQingFieldType(),
                    false});
        }
        return fields;
    }

    @Override
    public DataSet getDataSet(Map<String, Object> map) {
        // Only the presence of the key chooses the mode; its value is not inspected here, so any
        // value sends the call down the real-data path.
        if (!map.containsKey("queryDTO")) {
            // 页面预览模式、返回模拟数据
            return getPreViewData();
        }
        // 报表展示模式 、加载真实数据
        return loadAnalyzeData(map);
    }

    /**
     * Builds twelve fixed monthly rows so the chart can render without a query; no system, model
     * or repository is touched.
     */
    private DataSet getPreViewData() {
        logger.info("进入预览场景，返回模拟数据");
        // Each array follows the column order: month label, predicted inflow, actual inflow,
        // predicted outflow, actual outflow, predicted net, actual net. Outflows are already
        // negative and nets are inflow plus outflow, e.g. January 480.11 + (-483.60) = -3.49 and
        // 530.56 + (-568.12) = -37.56. From May on the actual columns are zero, so only the
        // predicted series carries values there.
        List<Object[]> values = new ArrayList<>();
        values.add(new Object[]{ResManager.loadKDString("1月", "RevenueQingDataServiceImpl_0", "tmc-cff-report"), 480.11, 530.56,
                -483.60, -568.12, -3.49, -37.56});
        values.add(new Object[]{ResManager.loadKDString("2月", "RevenueQingDataServiceImpl_1", "tmc-cff-report"), 480.62, 470.58,
                -500.36, -436.63, -19.74, 33.95});
        values.add(new Object[]{ResManager.loadKDString("3月", "RevenueQingDataServiceImpl_2", "tmc-cff-report"), 448.18, 460,
                -420.12, -472.15, 28.06, -12.15});
        values.add(new Object[]{ResManager.loadKDString("4月", "RevenueQingDataServiceImpl_3", "tmc-cff-report"), 542.72, 580.38,
                -450.12, -566.03, 92.60, 14.35});
        values.add(new Object[]{ResManager.loadKDString("5月", "RevenueQingDataServiceImpl_4", "tmc-cff-report"), 449.11, 0,
                -508.87, 0, -59.76, 0});
        values.add(new Object[]{ResManager.loadKDString("6月", "RevenueQingDataServiceImpl_5", "tmc-cff-report"), 426.05, 0,
                -435.66, 0, -9.61, 0});
        values.add(new Object[]{ResManager.loadKDString("7月", "RevenueQingDataServiceImpl_6", "tmc-cff-report"), 528.98, 0,
                -553.48, 0, -24.50, 0});
        values.add(new Object[]{ResManager.loadKDString("8月", "RevenueQingDataServiceImpl_7", "tmc-cff-report"), 514.26, 0,
                -532.51, 0, -18.25, 0});
        values.add(new Object[]{ResManager.loadKDString("9月", "RevenueQingDataServiceImpl_8", "tmc-cff-report"), 555.00, 0,
                -470.20, 0, 84.80, 0});
        values.add(new Object[]{ResManager.loadKDString("10月", "RevenueQingDataServiceImpl_9", "tmc-cff-report"), 613.67, 0,
                -604.81, 0, 8.86, 0});
        values.add(new Object[]{ResManager.loadKDString("11月", "RevenueQingDataServiceImpl_10", "tmc-cff-report"), 522.23, 0,
                -504.88, 0, 17.35, 0});
        values.add(new Object[]{ResManager.loadKDString("12月", "RevenueQingDataServiceImpl_11", "tmc-cff-report"), 644.36, 0,
                -695.87, 0, -51.51, 0});
        // Passing through createDataRow gives the sample rows the same field names and data types
        // as the real dataset.
        return createDataRow(values);
    }

    /**
     * 加载预测推演分析数据
     */
    private DataSet loadAnalyzeData(Map<String, Object> paramMap) {
        // The order is fixed: parameters first because both loaders read the fields they set, then
        // the predicted list, then the actual list, whose loader changes leaf item types in the
        // shared model only after the predicted side has used it, and finally the per-period
        // aggregation.
        logger.info("开始加载真实预测数据");
        validateAndLoadParam(paramMap);
        List<ReportDataDTO> predictDataList = loadPredictData(paramMap);
        List<ReportDataDTO> historyDataList = loadHistoryData();
        // Argument order matters: convertDataSet puts the first list into the predicted columns
        // and the second into the actual columns.
        return convertDataSet(predictDataList, historyDataList);
    }

    /**
     * Deserializes the query from the string form of the "queryDTO" parameter, checks it and the
     * loaded system with localized messages, then loads the prediction model by the query's model
     * id; together they form the shared state for the whole load.
     */
    private void validateAndLoadParam(Map<String, Object> paramMap) {
        Object queryObj = paramMap.get("queryDTO");
        queryDTO = CffSerializeUtil.deserialize(queryObj.toString(), AnalyseReportQueryDTO.class);
        CffAssertUtil.isNotNull(queryDTO, ResManager.loadKDString("查询参数为空。", "RevenueQingDataServiceImpl_12", "tmc-cff-report"));
        system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请先选择体系。", "RevenueQingDataServiceImpl_13", "tmc-cff-report"));
        // The model is read later through its prediction items by getMainDimMap, loadHistoryData
        // and the formula calculation.
        predictionModelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
    }

    /**
     * Predicted rows come from one of two sources. In a model-session view they arrive ready-made
     * in the "reportData" parameter and are only filtered and rescaled, skipping completion,
     * formula calculation and currency conversion. Otherwise stored forecast data goes through the
     * full pipeline below.
     */
    private List<ReportDataDTO> loadPredictData(Map<String, Object> paramMap) {
        logger.info("开始加载预测数据");
        if (isGPTSessionView(paramMap)) {
            //加载大模型返回的试算报表数据，只保留末级科目的数据
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // Rows whose subject member id is absent or not in this set of last-level stock in/out
            // subjects are dropped by the filter below.
            Set<Long> leafSubjectIds = PredictionRecordHelper.getLastLevelStockInOutSubjectIds(predictionModelDTO, system);
            // The payload is decompressed into GPTReportDataDTO objects, each wrapping a report
            // row together with a replacement value.
            List<GPTReportDataDTO> reportDataDTO = CffSerializeUtil.deCompressList(CommonUtils.getStringValueOrDefault(paramMap.get("reportData"), ""), GPTReportDataDTO.class);
            if (EmptyUtil.isNoEmpty(reportDataDTO)) {
                // An unknown amount unit code falls back to AmountUnitEnum.ONE, in which case the
                // replacement values, treated as being in ONE, stay unscaled.
                AmountUnitEnum amountUnitEnum = CommonUtils.getOrDefault(AmountUnitEnum.get(queryDTO.getAmountUnit()), AmountUnitEnum.ONE);
                return reportDataDTO.stream().filter(i -> {
                    Object subjectId = i.getDataDTO().getDimensionInfoBean().getMemberByDimensionId(subjectDim.getId());
                    return EmptyUtil.isNoEmpty(subjectId) && leafSubjectIds.contains(subjectId);
                }).map(i -> {
                    // Each kept row is built from its wrapped DTO but takes the rescaled
                    // replacement value instead of the wrapped value.
                    BigDecimal convert = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, i.getReplaceValue());
                    ReportDataDTO dataDTO = new ReportDataDTO(i.getDataDTO());
                    dataDTO.setValue(convert);
                    return dataDTO;
                }).collect(Collectors.toList());
            }
            // Reached when the payload decompresses to nothing; the chart then shows zero
            // predicted values.
            return new ArrayList<>(0);
        }
        // Keyed by data type: "cff_inoutcollect" holds balance rows that feed the calculation, and
        // "fbd_predict_biz_data" holds selected business rows appended afterwards; a missing key
        // yields an empty list.
        Map<String, List<ReportDataDTO>> predictBalanceMap = loadPredictBalance();
        List<ReportDataDTO> predictBalance = predictBalanceMap.getOrDefault("cff_inoutcollect", new ArrayList<>(0));
        List<ReportDataDTO> predictBizDataList = predictBalanceMap.getOrDefault("fbd_predict_biz_data", new ArrayList<>(0));
        // The index holds one summed row per dimension combination of the balance data, which
        // completeFormulaItemData then looks up combination by combination.
        ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap = createIndexQueryMap(predictBalance);
        // 需要先获取所有维度、补全枚举公式项为零的数据
        List<ReportDataDTO> completeData = completeFormulaItemData(indexQueryMap);
        // The report carries system, target unit and period scope into the calculation; values
        // stay in ONE until convertUnit applies the unit at the end.
        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        analyseReportDTO.setSystem(system);
        analyseReportDTO.setAmountUnitEnum(AmountUnitEnum.get(queryDTO.getAmountUnit()));
        analyseReportDTO.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        analyseReportDTO.setReportDataList(completeData);
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, predictionModelDTO, system);
        ReportCalculateDTO reportCalculateDTO = buildReportCalculateDTO(analyseReportDTO);
        // The calculation works on the report held in reportCalculateDTO, so the result list is
        // read back from analyseReportDTO afterwards rather than taken from completeData.
        new ReportCalculateServiceImpl().calculateReportForPredictAnalyse(reportCalculateDTO);
        List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
        // 合并下业务数据
        if (EmptyUtil.isNoEmpty(predictBizDataList)) {
            reportDataList.addAll(predictBizDataList);
        }
        // When a report currency is chosen, this replaces the report's list with rows re-keyed to
        // that currency; convertUnit must follow so that rescaling runs on the converted sums.
        calculateExchangeRate(indexQueryMap, analyseReportDTO);
        convertUnit(analyseReportDTO);
        return analyseReportDTO.getReportDataList();
    }

    /**
     * 加载历史数据
     */
    private List<ReportDataDTO> loadHistoryData() {
        // Actual figures are loaded for each scoped period from history detail data between that
        // member's start and end dates, then indexed, padded and calculated like the predicted
        // side. An empty list is returned when getMainDimMap finds no org or currency members.
        logger.info("开始加载历史收支明细数据");
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        // Scoped members keep the order of the dimension's member list, not the order of the scope
        // ids.
        List<PeriodMember> predictPeriodScopeMember = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> predictPeriodScope.contains(i.getId())).collect(Collectors.toList());
        // 加载业务体系的主维度数据
        Map<String, List<Long>> mainDimMap = getMainDimMap(true);
        if (EmptyUtil.isEmpty(mainDimMap)) {
            return Collections.emptyList();
        }
        // 科目维度只取没有子级的存量收支或公式项科目
        List<Long> lastLevelSubjectIds = predictionModelDTO.getPredictionItemList().stream().filter(v -> EmptyUtil.isEmpty(v.getChildrenItem()))
                .filter(v -> v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT || v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM).map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toList());
        // Replaces the subject entry from getMainDimMap with leaf items only, so history is never
        // queried for parent subjects; e.g. an item A with children B and C contributes only B and
        // C, provided they are stock in/out or formula items.
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), lastLevelSubjectIds);
        // The same parameter object is reused across the loop, with only its begin and end dates
        // changed per period.
        HistoryInOutDetailRepository.HistoryQueryParam historyQueryParam = HistoryInOutDetailRepository.HistoryQueryParam.newInstance()
                .setSystemId(queryDTO.getSystemId())
                .setPredictModelId(queryDTO.getPredictModelId())
                .setMainDimMap(mainDimMap);
        List<ReportDataDTO> reportDataList = new ArrayList<>();
        for (PeriodMember periodMember : predictPeriodScopeMember) {
            historyQueryParam.setBeginDate(periodMember.getStartDate());
            historyQueryParam.setEndDate(periodMember.getEndDate());
            List<HistoryDetailData> historyDetailDataList = HistoryInOutDetailRepository.loadHistoryDataByParam(historyQueryParam);
            Long dimensionId = periodMember.getDimensionId();
            List<ReportDataDTO> reportDataDTOS = HistoryDetailData.convertReportData(historyDetailDataList);
            // 将期间维度的值替换为当前循环的期间成员
            reportDataDTOS.forEach(v -> v.getDimensionInfoBean().replaceValueIfContains(dimensionId, periodMember.getId()));
            reportDataList.addAll(reportDataDTOS);
        }
        // Summing here turns several detail rows with the same period, subject, org and currency
        // into one value before padding.
        ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap = createIndexQueryMap(reportDataList);
        // This loop mutates the shared model, so completeFormulaItemData, the calculation below
        // and any later reader of predictionModelDTO see leaf items as STOCK_IN_OUT.
        // loadPredictData runs earlier and still sees the original types.
        for (PredictionModelDTO.PredictionItem predictionItem : predictionModelDTO.getPredictionItemList()) {
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem())) {
                // 末级预测项统一按科目类型处理
                predictionItem.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
            }
        }
        // 需要先获取所有维度、补全枚举项的零数据
        List<ReportDataDTO> completeData = completeFormulaItemData(indexQueryMap);
        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        analyseReportDTO.setSystem(system);
        analyseReportDTO.setAmountUnitEnum(AmountUnitEnum.get(queryDTO.getAmountUnit()));
        analyseReportDTO.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        analyseReportDTO.setReportDataList(completeData);
        ReportCalculateDTO reportCalculateDTO = buildReportCalculateDTO(analyseReportDTO);
        new ReportCalculateServiceImpl().calculateReportForPredictAnalyse(reportCalculateDTO);
        // Same currency and unit steps as the predicted side, so both lists reach convertDataSet
        // in one currency and one unit.
        calculateExchangeRate(indexQueryMap, analyseReportDTO);
        convertUnit(analyseReportDTO);
        return analyseReportDTO.getReportDataList();
    }

    /**
     * Loads stored forecast data for each scoped period and returns converted rows grouped by data
     * type. Business rows are kept only when their period has not ended before the query's current
     * date, at least one of their source ids is among the selected predict data ids, and their
     * period value falls in the period; other data types only need a matching period value. An
     * empty map is returned when no org or currency members are available.
     */
    private Map<String, List<ReportDataDTO>> loadPredictBalance() {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Loaded once outside the loop because each iteration needs it to find the members nested
        // inside the scoped period.
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        // 拿到用户点选的预测期间作用域
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        // 从用户点选的期间中获取期间成员数据
        List<PeriodMember> predictPeriodScopeMember = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> predictPeriodScope.contains(i.getId())).collect(Collectors.toList());
        //按照期间循环加载每期的预测数据
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        Map<String, List<Long>> mainDimMap = getMainDimMap(true);
        if (EmptyUtil.isEmpty(mainDimMap)) {
            return new HashMap<>(0);
        }
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        // With no selected ids this set is empty, so no business row can pass the selection check
        // below.
        Set<Long> selectedIdSet = EmptyUtil.isEmpty(queryDTO.getPredictDataIds()) ? new HashSet<>(0) : new HashSet<>(queryDTO.getPredictDataIds());
        Map<String, List<ReportDataDTO>> resultMap = new HashMap<>(16);
        // The query DTO is shared across iterations; setting both dates every time keeps one
        // period's range from leaking into the next.
        for (PeriodMember periodMember : predictPeriodScopeMember) {
            predictDataQueryDTO.setStartDate(periodMember.getStartDate());
            predictDataQueryDTO.setEndDate(periodMember.getEndDate());
            Map<String, List<PredictData>> predictDataListMap = ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
            if (EmptyUtil.isEmpty(predictDataListMap)) {
                continue;
            }
            // 找出落在当前期间范围内的所有期间成员，用于过滤预测数据
            Date startDate = periodMember.getStartDate();
            Date endDate = periodMember.getEndDate();
            // A null bound leaves that side open. For a quarter from Jan 1 to Mar 31, the Jan, Feb
            // and Mar members and the quarter itself all fall inside, so data stored under any of
            // them counts for the quarter.
            Set<Long> periodIdSet = allDimMemberList.stream()
                    .filter(i -> (startDate == null || !i.getStartDate().before(startDate))
                            && (endDate == null || !i.getEndDate().after(endDate)))
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());

            predictDataListMap.forEach((dataType, predictDataList) -> {
                if (EmptyUtil.equals(dataType, "fbd_predict_biz_data")) {
                    List<PredictData> filterData = new ArrayList<>(predictDataList.size());
                    for (PredictData predictData : predictDataList) {
                        // This test depends only on the loop period, so for a period that ended
                        // before the current date the whole business list is skipped.
                        if (periodMember.getEndDate().before(queryDTO.getCurrentDate())) {
                            //当期间结束在当前之前的时候不纳入本次推演
                            continue;
                        }
                        List<Long> sourceIdList = predictData.getSourceIdList();
                        if (EmptyUtil.isEmpty(sourceIdList)) {
                            //没有源头id的数据直接跳过
                            continue;
                        }
                        //只取选中的数据
                        boolean noneMatch = sourceIdList.stream().noneMatch(selectedIdSet::contains);
                        if (noneMatch) {
                            continue;
                        }
                        List<Dimension> dimensionList = predictData.getDimensionList();
                        List<Object> dimensionValueList = predictData.getDimensionValueList();
                        // The period value is the first dimension value whose dimension has a
                        // period type; it stays null when there is none, and such rows are
                        // dropped.
                        Object periodMemId = null;
                        for (int i = 0; i < dimensionList.size(); i++) {
                            Dimension dimension = dimensionList.get(i);
                            if (dimension.getDimType().isPeriodDim()) {
                                periodMemId = dimensionValueList.get(i);
                                break;
                            }
                        }
                        // Business rows may carry a concrete date as period value, and that date
                        // must fall in the loop period; any other value is treated as a member id
                        // and must be in periodIdSet.
                        if (periodMemId instanceof Date && DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                            filterData.add(predictData);
                        } else {
                            if (EmptyUtil.isNoEmpty(periodMemId) && periodIdSet.contains(periodMemId)) {
                                filterData.add(predictData);
                            }
                        }
                    }
                    //将filterData 以键值对形式存入Map
                    updatePredictDataResultMap(periodMember, dataType, filterData, resultMap);
                } else {
                    List<PredictData> filterData = new ArrayList<>(predictDataList.size());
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
                        // Unlike the business branch, a date period value is accepted here without
                        // checking it against the period range.
                        if (periodMemId instanceof Date) {
                            filterData.add(predictData);
                        } else if (EmptyUtil.isNoEmpty(periodMemId) && periodIdSet.contains(periodMemId)) {
                            filterData.add(predictData);
                        }
                    }
                    // Called for every data type returned for the period; an empty filtered list
                    // is ignored there.
                    updatePredictDataResultMap(periodMember, dataType, filterData, resultMap);
                }
            });
        }
        return resultMap;
    }

    /**
     * Appends one period's filtered data under its data type. Rows are merged by id, converted to
     * report rows and given the loop member as period, so data stored under finer periods is
     * reported under the scoped period.
     */
    private void updatePredictDataResultMap(PeriodMember periodMember, String dataType, List<PredictData> predictDataList,
                                            Map<String, List<ReportDataDTO>> resultMap) {
        if (EmptyUtil.isEmpty(predictDataList)) {
            return;
        }
        // 由于循环期间和预测数据中的期间不一致
        // 所以需要修改期间维度里的期间成员
        predictDataList = mergeData(predictDataList);
        Long dimensionId = periodMember.getDimensionId();
        List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convert(predictDataList);
        reportDataDTOS.forEach(v -> v.getDimensionInfoBean().replaceValueIfContains(dimensionId, periodMember.getId()));
        // putIfAbsent followed by computeIfPresent amounts to create-or-append: the first period
        // creates the list and later periods extend it.
        resultMap.putIfAbsent(dataType, new ArrayList<>());
        resultMap.computeIfPresent(dataType, (subK, subV) -> {
            subV.addAll(reportDataDTOS);
            return subV;
        });
    }

    /**
     * Rows sharing an id collapse into the first one met, whose predictAmt becomes the sum; e.g.
     * two rows with id 7 and amounts 100 and 50 leave one row with 150. That first object is
     * changed in place, and the result order follows the collected map, not the input list.
     */
    private List<PredictData> mergeData(List<PredictData> predictDataList) {
        Map<Long, PredictData> mergedMap = predictDataList.stream()
                .collect(Collectors.toMap(
                        PredictData::getId,
                        pd -> pd,
                        (existing, newOne) -> {
                            existing.setPredictAmt(existing.getPredictAmt().add(newOne.getPredictAmt()));
                            return existing;
                        }
                ));
        return new ArrayList<>(mergedMap.values());
    }

    /**
     * Groups rows by DimensionInfoBean equality and sums their values into one new row per
     * combination, stamped with the system id and unit ONE; e.g. rows of 10 and 5 with identical
     * dimensions become one row of 15. Each merged row is then indexed by its dimension id list
     * and member id list.
     */
    private ReportDataIndexQueryMap<ReportDataDTO> createIndexQueryMap(List<ReportDataDTO> balanceDataList) {
        // 相同维度组合的数据累加起来
        Map<DimensionInfoBean, List<ReportDataDTO>> groupByDim = balanceDataList.stream()
                .collect(Collectors.groupingBy(ReportDataDTO::getDimensionInfoBean));
        List<ReportDataDTO> mergeDimData = groupByDim.entrySet().stream().map(entry -> {
            ReportDataDTO dataDTO = new ReportDataDTO();
            dataDTO.setSystemId(system.getId());
            dataDTO.setDimensionInfoBean(entry.getKey());
            dataDTO.setAmountUnit(AmountUnitEnum.ONE);
            BigDecimal reduce = entry.getValue().stream().map(ReportDataDTO::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            dataDTO.setValue(reduce);
            return dataDTO;
        }).collect(Collectors.toList());
        // 按维度组合建立原始数据索引
        ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap = new ReportDataIndexQueryMap<>(16);
        for (ReportDataDTO reportDataDTO : mergeDimData) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            indexQueryMap.addData(dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), reportDataDTO);
        }
        return indexQueryMap;
    }

    /**
     * 补全枚举公式项全零数据
     */
    private List<ReportDataDTO> completeFormulaItemData(ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap) {
        // Builds every combination of the selected main dimension members and returns one row per
        // combination, valued from the index or set to zero, so the calculation sees a complete
        // grid; e.g. 2 orgs, 3 periods, 1 currency and 4 subjects give 24 rows.
        Map<String, List<Long>> mainDimMap = getMainDimMap(true);
        // Each combination lists members in the order of mainDimMap's values, and
        // createCompleteData pairs them by position with dimensionIdList built from
        // HEAD_MAPPING_MAP, so both maps must yield dimensions in the same order.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(new ArrayList<>(mainDimMap.values()));
        List<Long> dimensionIdList = new ArrayList<>(ForecastDetailProp.HEAD_MAPPING_MAP.size());
        for (Map.Entry<String, String> headMapping : ForecastDetailProp.HEAD_MAPPING_MAP.entrySet()) {
            // Each head mapping key is turned into a dimension type, and the system's main
            // dimension of that type supplies the id.
            Dimension mainDimension = system.getMainDimensionByDimType(DimensionType.getDimsionByNumber(headMapping.getKey()));
            dimensionIdList.add(mainDimension.getId());
        }
        return descartes.stream().map(item -> createCompleteData(item, dimensionIdList, indexQueryMap))
                .collect(Collectors.toList());
    }

    /**
     * Each combination becomes a new bean with a copy of its member ids and the shared dimension
     * id list. Its value is the sum of all indexed rows that findList returns for it, or zero when
     * none match.
     */
    private ReportDataDTO createCompleteData(List<Long> item, List<Long> dimensionIdList, ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap) {
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        dimensionInfoBean.setMemberIdList(new ArrayList<>(item));
        dimensionInfoBean.setDimensionIdList(dimensionIdList);
        List<ReportDataDTO> list = indexQueryMap.findList(dimensionInfoBean);
        ReportDataDTO dataDTO = new ReportDataDTO();
        dataDTO.setSystemId(system.getId());
        dataDTO.setDimensionInfoBean(dimensionInfoBean);
        dataDTO.setAmountUnit(AmountUnitEnum.ONE);
        BigDecimal amt = EmptyUtil.isEmpty(list) ? BigDecimal.ZERO
                : list.stream().map(ReportDataDTO::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
        dataDTO.setValue(amt);
        return dataDTO;
    }

    /**
     * 计算汇率
     */
    private void calculateExchangeRate(ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap,
                                       AnalyseReportDTO analyseReportDTO) {
        // 初始化汇率
        initExchangeRate(analyseReportDTO);

        // initExchangeRate runs even without a report currency, so the report always carries a
        // rate map; without a report currency, rows keep their original currencies and values.
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        if (EmptyUtil.isEmpty(reportCurrencyId)) {
            return;
        }
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Map<Object, BigDecimal> exchangeRateMap = analyseReportDTO.getExchangeRateMap();
        List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
        // Keyed by the re-keyed bean, so rows that differed only in currency fall together and are
        // summed; e.g. 100 in a currency with rate 7 plus 50 in the report currency give one row
        // of 750.
        Map<DimensionInfoBean, ReportDataDTO> convertDataMap = new HashMap<>(reportDataList.size());
        for (ReportDataDTO reportDataDTO : reportDataList) {
            processSingleDataItem(reportDataDTO, currencyDim, reportCurrencyId, exchangeRateMap, convertDataMap);
        }
        // The converted rows are also added to the index, so it can find them under the report
        // currency.
        addConvertedDataToIndexMap(indexQueryMap, convertDataMap);
        // Replaces the list wholesale; the new order follows convertDataMap, not the former list.
        analyseReportDTO.setReportDataList(new ArrayList<>(convertDataMap.values()));
    }

    /**
     * Fills the report's rate map, keyed by member id, with each considered currency's rate to the
     * report currency. Member ids are mapped to source currencies through this system's currency
     * records in "cff_member". When no record is found, or the report currency has no source id,
     * only the report currency with rate one is set.
     */
    private void initExchangeRate(AnalyseReportDTO analyseReportDTO) {
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        Long exchangeRateTableId = queryDTO.getExrateTable();
        Date exchangeRateDate = queryDTO.getExchangeRateDate();
        List<Long> currencyIds = collectCurrencyIds(queryDTO);
        QFilter currencyFilter = new QFilter("bodysystem", "=", system.getId())
                .and("dimtype", "=", DimensionType.CURRENCY.getNumber())
                .and("id", "in", currencyIds);
        DynamicObjectCollection currencyRanges = QueryServiceHelper.query("cff_member",
                "id,sourceid", new QFilter[]{currencyFilter});
        // This fallback map is immutable; it is only read from afterwards.
        Map<Object, BigDecimal> defaultRateMap = Collections.singletonMap(reportCurrencyId, BigDecimal.ONE);
        if (EmptyUtil.isEmpty(currencyRanges)) {
            analyseReportDTO.setExchangeRateMap(defaultRateMap);
            return;
        }
        // A report currency with no matching record yields 0L here.
        Long reportSourceId = currencyRanges.stream().filter(item -> Objects.equals(item.getLong("id"), reportCurrencyId))
                .findFirst()
                .map(item -> item.getLong("sourceid"))
                .orElse(0L);
        if (EmptyUtil.isEmpty(reportSourceId)) {
            analyseReportDTO.setExchangeRateMap(defaultRateMap);
            return;
        }
        Map<Object, BigDecimal> rateMap = buildExchangeRateMap(currencyRanges, reportCurrencyId, reportSourceId, exchangeRateTableId, exchangeRateDate);
        analyseReportDTO.setExchangeRateMap(rateMap);
    }

    /**
     * The report currency always comes first, followed by the selected prediction currencies or,
     * when none are selected, every currency member of the system. Unlike getMainDimMap, this list
     * includes disabled members.
     */
    private List<Long> collectCurrencyIds(AnalyseReportQueryDTO dto) {
        List<Long> ids = new ArrayList<>();
        ids.add(dto.getReportCurrencyId());
        if (!EmptyUtil.isEmpty(dto.getPredictCurrencyId())) {
            ids.addAll(dto.getPredictCurrencyId());
        } else {
            List<Long> systemDefaultCurrencyIds = system.getMainDimensionByDimType(DimensionType.CURRENCY)
                    .getAllDimMemberList(CurrencyMember.class).stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
            ids.addAll(systemDefaultCurrencyIds);
        }
        return ids;
    }

    /**
     * The report currency maps to one, and every other record gets the rate from its source
     * currency to the report's source currency, using the query's table and date. A null rate
     * leaves the currency out of the map, and processSingleDataItem then multiplies its amounts by
     * one, leaving them unconverted.
     */
    private Map<Object, BigDecimal> buildExchangeRateMap(DynamicObjectCollection currencyRanges, Long reportCurrencyId,
                                                         Long reportSourceId, Long rateTableId, Date rateDate) {
        Map<Object, BigDecimal> rateMap = new HashMap<>();
        for (DynamicObject currency : currencyRanges) {
            Long currencyId = currency.getLong("id");
            if (Objects.equals(currencyId, reportCurrencyId)) {
                rateMap.put(currencyId, BigDecimal.ONE);
                continue;
            }
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(rateTableId, currency.getLong("sourceid"), reportSourceId, rateDate);
            if (rate != null) {
                rateMap.put(currencyId, rate);
            }
        }
        rateMap.putIfAbsent(reportCurrencyId, BigDecimal.ONE);
        return rateMap;
    }

    /**
     * Copies the row's bean before swapping its currency member for the report currency, so the
     * source row's bean keeps its values. The value, passed through getValueIfNull, is multiplied
     * by the original currency's rate and merged into convertDataMap, summing with any row already
     * held under the same target bean.
     */
    private void processSingleDataItem(ReportDataDTO reportDataDTO,
                                       Dimension currencyDim,
                                       Long reportCurrencyId,
                                       Map<Object, BigDecimal> exchangeRateMap,
                                       Map<DimensionInfoBean, ReportDataDTO> convertDataMap) {
        DimensionInfoBean dimensionBean = reportDataDTO.getDimensionInfoBean();
        Long originalCurrencyId = (Long) dimensionBean.getMemberByDimensionId(currencyDim.getId());
        DimensionInfoBean targetBean = dimensionBean.copy();
        targetBean.replaceValueIfContains(currencyDim.getId(), reportCurrencyId);
        BigDecimal convertedValue = CommonUtils.getValueIfNull(reportDataDTO.getValue())
                .multiply(exchangeRateMap.getOrDefault(originalCurrencyId, BigDecimal.ONE));
        convertDataMap.merge(targetBean, createBaseDataDTO(targetBean, convertedValue),
                (existing, current) -> {
                    existing.setValue(existing.getValue().add(current.getValue()));
                    return existing;
                });
    }

    /**
     * Builds a fresh row in unit ONE; processSingleDataItem uses it either as a new map entry or
     * as the addend in its merge.
     */
    private ReportDataDTO createBaseDataDTO(DimensionInfoBean dimensionBean, BigDecimal value) {
        ReportDataDTO dto = new ReportDataDTO();
        dto.setSystemId(system.getId());
        dto.setDimensionInfoBean(dimensionBean);
        dto.setAmountUnit(AmountUnitEnum.ONE);
        dto.setValue(value);
        return dto;
    }

    private void addConvertedDataToIndexMap(ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap,
                                            Map<DimensionInfoBean, ReportDataDTO> convertDataMap) {
        for (Map.Entry<DimensionInfoBean, ReportDataDTO> entry : convertDataMap.entrySet()) {
            DimensionInfoBean bean = entry.getKey();
            ReportDataDTO data = entry.getValue();
            indexQueryMap.addData(bean.getDimensionIdList(), bean.getMemberIdList(), data);
        }
    }

    /**
     * 此处将最原始的报表数据（金额单位为元），按照传入的单位参数做单位转换。
     */
    private void convertUnit(AnalyseReportDTO reportDTO) {
        // All rows are assumed to be in ONE at this point, so this step must run exactly once and
        // last, since a second call would rescale the values again. An empty list leaves the
        // report untouched.
        List<ReportDataDTO> reportDataList = reportDTO.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        AmountUnitEnum amountUnitEnum = reportDTO.getAmountUnitEnum();
        for (ReportDataDTO reportDataDTO : reportDataList) {
            BigDecimal convert = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, reportDataDTO.getValue());
            reportDataDTO.setValue(convert);
        }
    }

    /**
     * Wraps model, report, system and period scope for the calculation. When getPointPeriodId
     * finds a current or past period in the scope list, the scope is cut to start there; e.g.
     * scope [Jan, Feb, Mar, Apr] with a current date in February becomes [Feb, Mar, Apr]. Without
     * such a period the full scope is used.
     */
    private ReportCalculateDTO buildReportCalculateDTO(AnalyseReportDTO analyseReportDTO) {
        List<Long> periodIdList = queryDTO.getPredictPeriodScope();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setModelDTO(predictionModelDTO);
        reportCalculateDTO.setReport(analyseReportDTO);
        reportCalculateDTO.setSystem(system);
        reportCalculateDTO.setPeriodScope(periodIdList);
        Long pointPeriodId = getPointPeriodId(periodDim);
        if (pointPeriodId != 0L) {
            int index = periodIdList.indexOf(pointPeriodId);
            if (index != -1) {
                // subList returns a view backed by the query's scope list, so that list must not
                // change structurally while the calculation uses the view.
                reportCalculateDTO.setPeriodScope(periodIdList.subList(index, periodIdList.size()));
            }
        }
        return reportCalculateDTO;
    }

    /**
     * Among scoped periods that contain the current date or ended before it, returns the id of the
     * one with the latest start date, or 0 when none qualifies; scope order does not matter. E.g.
     * Jan (ended), Feb (contains today) and Mar (future) give Feb, because Mar is skipped and Feb
     * starts after Jan.
     */
    private Long getPointPeriodId(Dimension periodDim) {
        Long pointPeriodId = 0L;
        Date maxStartDate = null;
        Date currentDate = queryDTO.getCurrentDate();
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        for (Long periodId : predictPeriodScope) {
            PeriodMember periodMember = periodDim.getDimMemberById(periodId, PeriodMember.class);
            boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
            // A period that merely contains the current date qualifies through inRange, so the
            // running period counts along with finished ones.
            boolean isHistory = periodMember.getEndDate().before(currentDate);
            if (!inRange && !isHistory) {
                continue;
            }
            Date startDate = periodMember.getStartDate();
            if (null == maxStartDate) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
                continue;
            }
            if (maxStartDate.before(startDate)) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
            }
        }
        return pointPeriodId;
    }

    /**
     * 获取已选主维度成员数据
     */
    private Map<String, List<Long>> getMainDimMap(boolean isContainFormula) {
        // Returns member id lists keyed by dimension number for org, period, currency and subject.
        // Orgs are the enabled members from getAllChildMember of the selected org, plus that org
        // itself when enabled; currencies are the selected ones or every enabled currency member.
        // If either list is empty, an immutable empty map is returned, which callers test before
        // use. Subjects are STOCK_IN_OUT items, plus FORMULA_TERM items when the flag is set.
        Map<String, List<Long>> mainDimMap = new HashMap<>();

        Long predictOrgId = queryDTO.getPredictOrgId();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);

        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        // The selected org must exist in the org dimension; this check uses a plain, not a
        // localized, message.
        CffAssertUtil.isNotNull(dimMemberById, "dimMemberById is null");

        List<Long> orgIds = dimMemberById.getAllChildMember()
                .stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if (dimMemberById.isEnable()) {
            orgIds.add(predictOrgId);
        }
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), orgIds);
        mainDimMap.put(CffDimensionEnum.PERIOD.getNumber(), queryDTO.getPredictPeriodScope());
        List<Long> currencyMemberIdList = queryDTO.getPredictCurrencyId();
        if (EmptyUtil.isEmpty(currencyMemberIdList)) {
            currencyMemberIdList = system.getMainDimensionByDimType(DimensionType.CURRENCY)
                    .getAllDimMemberList(CurrencyMember.class).stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
        }
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), currencyMemberIdList);
        if (EmptyUtil.isEmpty(mainDimMap.get(CffDimensionEnum.CURRENCY.getNumber())) || EmptyUtil.isEmpty(mainDimMap.get(CffDimensionEnum.ORG.getNumber()))) {
            logger.info("币别维度成员或组织维度成员为空，主维度返回空集合。");
            return Collections.emptyMap();
        }
        List<Long> subjectIds = predictionModelDTO.getPredictionItemList().stream()
                .filter(v -> {
                    if (isContainFormula) {
                        return v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT || v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM;
                    }
                    return v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT;
                })
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), subjectIds);
        return mainDimMap;
    }

    /**
     * Sorts scoped periods by start date, with null dates last, and builds one row per period in
     * column order. Outflows are negated and nets are inflow minus outflow; e.g. predicted inflow
     * 500 and outflow 450 give 500, -450 and 50 in the predicted columns. A flow type with no
     * amount counts as zero.
     */
    private DataSet convertDataSet(List<ReportDataDTO> predictBalance, List<ReportDataDTO> historyBalance) {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> sortedMembers = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(v -> queryDTO.getPredictPeriodScope().contains(v.getId()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        Map<PeriodMember, Map<String, BigDecimal>> predictDataMap = collectBalanceData(predictBalance, sortedMembers);
        Map<PeriodMember, Map<String, BigDecimal>> historyDataMap = collectBalanceData(historyBalance, sortedMembers);
        List<Object[]> valueList = sortedMembers
                .stream()
                .map(member -> {
                    // Never null, because collectBalanceData puts an empty map for every sorted
                    // member before filling.
                    Map<String, BigDecimal> predictBalanceMap = predictDataMap.get(member);
                    BigDecimal predictOutFlow = predictBalanceMap.getOrDefault(FlowType.OUT.getNumber(), BigDecimal.ZERO);
                    BigDecimal predictInFlow = predictBalanceMap.getOrDefault(FlowType.IN.getNumber(), BigDecimal.ZERO);
                    Map<String, BigDecimal> historyBalanceMap = historyDataMap.get(member);
                    BigDecimal historyOutFlow = historyBalanceMap.getOrDefault(FlowType.OUT.getNumber(), BigDecimal.ZERO);
                    BigDecimal historyInFlow = historyBalanceMap.getOrDefault(FlowType.IN.getNumber(), BigDecimal.ZERO);
                    return new Object[]{
                            member.getName(),
                            predictInFlow,
                            historyInFlow,
                            predictOutFlow.negate(),
                            historyOutFlow.negate(),
                            predictInFlow.subtract(predictOutFlow),
                            historyInFlow.subtract(historyOutFlow)
                    };
                }).collect(Collectors.toList());
        return createDataRow(valueList);
    }

    /**
     * Sums row values per scoped period under the flow type number of the row's subject, skipping
     * rows without a subject member. Flow types come from the account members of the subject
     * dimension, keeping the first one on duplicate ids.
     */
    private Map<PeriodMember, Map<String, BigDecimal>> collectBalanceData(List<ReportDataDTO> balanceDataList, List<PeriodMember> sortedMembers) {
        Map<PeriodMember, Map<String, BigDecimal>> dataMap = new LinkedHashMap<>(sortedMembers.size());
        for (PeriodMember member : sortedMembers) {
            dataMap.put(member, new HashMap<>());
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, FlowType> subjectFlowMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType, (v1, v2) -> v1));
        Map<Long, PeriodMember> memberCache = sortedMembers.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        for (ReportDataDTO dto : balanceDataList) {
            BigDecimal amount = dto.getValue();
            DimensionInfoBean dimensionInfoBean = dto.getDimensionInfoBean();
            Object memberByDimensionId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (EmptyUtil.isEmpty(memberByDimensionId)) {
                continue;
            }
            FlowType flowType = subjectFlowMap.get(memberByDimensionId);
            // 按期间成员累加流入流出金额
            dto.getDimensionInfoBean().getMemberIdList().parallelStream()
                    .filter(Long.class::isInstance)
                    .map(Long.class::cast)
                    .map(memberCache::get)
                    .filter(Objects::nonNull)
                    .forEach(periodMember -> {
                        // merge starts a flow type at the amount and adds to it for later rows, so
                        // several subjects with the same flow type sum into one figure per period.
                        dataMap.get(periodMember).merge(flowType.getNumber(), amount, BigDecimal::add);
                    });
        }
        return dataMap;
    }

    /**
     * Builds a dataset named "ForecastDataSet" whose field names and data types follow
     * getReportColEnums; each value array must hold one value per column, in that order.
     */
    private DataSet createDataRow(List<Object[]> valueList) {
        List<ForecastQingReportColEnum> reportColEnums = getReportColEnums();
        List<String> fields = new ArrayList<>(reportColEnums.size());
        List<DataType> dataTypes = new ArrayList<>(reportColEnums.size());
        for (ForecastQingReportColEnum reportColEnum : reportColEnums) {
            fields.add(reportColEnum.getValue());
            dataTypes.add(reportColEnum.getDataType());
        }
        return createRow("ForecastDataSet", fields.toArray(new String[]{}), dataTypes.toArray(new DataType[]{}), valueList);
    }

    /**
     * This fixed order is the layout shared by getCols, createDataRow, getPreViewData and
     * convertDataSet: period, then predicted and actual inflow, predicted and actual outflow, and
     * predicted and actual net inflow.
     */
    private List<ForecastQingReportColEnum> getReportColEnums() {
        return Arrays.asList(
                ForecastQingReportColEnum.PERIOD,
                ForecastQingReportColEnum.INFLOW_EXCEPT_VALUE,
                ForecastQingReportColEnum.INFLOW_ACT_VALUE,
                ForecastQingReportColEnum.OUTFLOW_EXCEPT_VALUE,
                ForecastQingReportColEnum.OUTFLOW_ACT_VALUE,
                ForecastQingReportColEnum.NET_INFLOW_EXCEPT_VALUE,
                ForecastQingReportColEnum.NET_INFLOW_ACT_VALUE
        );
    }

    /**
     * Returns the first chart combination whose use type is set and passes isRevenueAnalyse, or
     * null when the board, its combination list or a match is missing.
     */
    private AnalyseTplChartCombinaDTO getChartDTO(AnalyseTplLargeBoardDTO tplLargeBoardByDB) {
        if (EmptyUtil.isEmpty(tplLargeBoardByDB)) {
            return null;
        }
        List<AnalyseTplChartCombinaDTO> chartCombinaDTO = tplLargeBoardByDB.getChartCombinaDTO();
        if (EmptyUtil.isEmpty(chartCombinaDTO)) {
            return null;
        }
        return chartCombinaDTO.stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getUseType()) && UseTypeEnum.isRevenueAnalyse(i.getUseType()))
                .findFirst()
                .orElse(null);
    }
}
