/*
 * Supplies one business-metric figure, a name plus an amount, to a Qing chart, and gives
 * subclasses shared helpers for loading and aggregating forecast, actual and opening-balance
 * amounts. Each subclass reports a metric use type and a position in the analysis scheme's metric
 * list through getUseTypeAndIndex, and getCols, createValueRowKeys and createDataTypes must all
 * describe the same two columns. getDataSet takes one of three paths. The operational view returns
 * fixed amounts per use type. Preview returns fixed amounts under the scheme metric's name. The
 * regular path validates system and model, loads the scheme by id and asks a service chosen by the
 * metric's own use type for getBizValue. The protected helpers build filters from organisation,
 * currency, subject and optional dimensions, query over the forecast point's date range, convert
 * each amount by exchange rate and from the base unit AmountUnitEnum.ONE to the requested unit,
 * then group it by dimension.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.converter.AnalyseReportDataConvert;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseDimensionGroupDataDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.common.DateRange;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.PeriodHelper;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.helper.index.ReportDataIndexQueryMap;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CollectionBuildUtil;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Declares no instance fields besides the static logger, so the fresh instances built by
 * getServiceByUseType carry no state from one request to the next.
 */
public abstract class BaseBizMetricQingDataService extends AbstractDecisionDataService {

    private static final Log logger = LogFactory.getLog(BaseBizMetricQingDataService.class);

    /**
     * 获取业务指标的类型及其对应的索引。
     *
     * @return 返回一个对，其左边是一个指示业务指标类型的枚举值，右边是该类型的索引。
     */
    protected abstract Pair<UseTypeEnum, Integer> getUseTypeAndIndex();

    /**
     * 构建图表参数映射
     * 该方法负责将传入的参数映射转换为图表构建所需的具体参数映射
     *
     * @param paramMap 输入的参数映射，包含构建图表所需的基本参数
     * @return 转换后的图表参数映射，包含图表构建所需的具体参数信息
     */
    @Override
    public Map<String, Object> buildDiagramParamMap(Map<String, Object> paramMap) {
        // 初始化图表参数映射的容量为8，用于存储图表的具体参数
        Map<String, Object> diagramMap = new HashMap<>(8);
        // 运营图表视图下，不显示百分比
        if (isTdaView(paramMap)) {
            // 默认值
            diagramMap.put("content.chartnumberformat.isPencent", false);
            // The operational view stops here with the percent flag forced to false and never
            // reads the scheme, so its chart always shows plain numbers.
            return diagramMap;
        }
        // 获取使用类型和索引
        Pair<UseTypeEnum, Integer> useTypeAndIndex = this.getUseTypeAndIndex();
        // The right side of the pair is the zero-based position of this chart's metric in the
        // scheme's metric list; the use type on the left is not needed for the number format.
        Integer index = useTypeAndIndex.getRight();
        // 获取预览页面信息
        AnalyseTplLargeBoardDTO tplLargeBoardByDB = this.getTplLargeBoardByDB(paramMap);
        // 根据索引获取对应的数据指标
        List<AnalyseTplChartMetricDTO> dataMetrics = tplLargeBoardByDB.getDataMetrics();
        // Guards the lookup: with two metrics configured, index 2 meets size() <= index and the
        // map is returned without the percent key.
        if (EmptyUtil.isEmpty(dataMetrics) || dataMetrics.size() <= index) {
            return diagramMap;
        }
        // The flag set below is the same isShowPercent that configByScheme uses to multiply data
        // values by 100, so the number format and the data stay in step.
        AnalyseTplChartMetricDTO dataMetric = dataMetrics.get(index);
        if (EmptyUtil.isEmpty(dataMetric)) {
            return diagramMap;
        }
        // 正常逻辑，根据数据指标设置图表是否显示百分比
        diagramMap.put("content.chartnumberformat.isPencent", dataMetric.isShowPercent());
        return diagramMap;
    }

    /**
     * 获取图表显示所需的列信息
     *
     * @param paramMap 包含图表参数的数据映射
     * @return 图表显示所需的列信息列表
     */
    @Override
    public List<Object[]> getCols(Map<String, Object> paramMap) {
        // 获取使用类型和指标
        Pair<UseTypeEnum, Integer> useTypeAndIndex = this.getUseTypeAndIndex();
        // Column keys are the use type's value in lower case, plus a ".name" suffix for the label
        // column; a value of "Abc" yields "abc.name" and "abc". createValueRowKeys produces the
        // same keys in the same order, and the String/Number field types line up with
        // StringType/BigDecimalType in createDataTypes, so a change on one side needs the same
        // change on the other.
        UseTypeEnum useType = useTypeAndIndex.getLeft();
        // 构建标题和类型
        List<Object[]> fields = new LinkedList<>();
        // 名称
        fields.add(new Object[]{useType.getValue().toLowerCase() + ".name", useType.getName()
                + "." + ResManager.loadKDString("名称", "BaseBizMetricQingDataService_0", "tmc-cff-report", new Object[0])
                , QingFieldType.String.toNumber(), false});
        // 指标值
        fields.add(new Object[]{useType.getValue().toLowerCase(), useType.getName(), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * 获取图表展示所需的数据集
     *
     * @param paramMap 包含图表展示所需参数的映射
     * @return 图表展示所需的数据集如果数据集不合法或不满足条件，则返回null
     */
    @Override
    public DataSet getDataSet(Map<String, Object> paramMap) {
        // 获取使用类型和索引
        Pair<UseTypeEnum, Integer> useTypeAndIndex = this.getUseTypeAndIndex();
        // Only the use type is needed to choose the sample rows; the full pair goes on to the
        // preview and regular paths, which also need the metric position.
        UseTypeEnum useType = useTypeAndIndex.getLeft();

        // 运营图表特殊逻辑
        if (isTdaView(paramMap)) {
            // The operational view is checked first, so it wins even when the request is also a
            // preview.
            return handleTdaView(useType);
        }

        // Both remaining paths can return null when the metric position, the scheme data or a
        // lookup yields nothing, so callers of getDataSet get null, not an empty dataset, in those
        // cases.
        return isPreview(paramMap) ?
                handlePreview(paramMap, useTypeAndIndex) :
                handleRegularCase(paramMap, useTypeAndIndex);
    }

    /**
     * 处理运营图表视图的数据集，使用示例数据
     *
     * @param useType 使用类型枚举，用于确定数据集的值如何填充
     * @return 转换后的数据集
     */
    private DataSet handleTdaView(UseTypeEnum useType) {
        // 创建值行键列表
        List<String> valueRowKeys = createValueRowKeys(useType);
        // 创建字段类型列表
        List<DataType> dataTypes = createDataTypes();
        // 初始化值列表，用于存储数据集的值
        List<Object[]> values = new ArrayList<>(4);
        // 填充值列表
        populateValues(useType, values);
        // 创建数据集并返回
        return createRow(this.getClass().getName(), valueRowKeys.toArray(new String[0]),
                dataTypes.toArray(new DataType[0]), values);
    }


    /**
     * Builds a one-row dataset from fixed amounts for the preview page. The row is labelled with
     * the scheme metric's name rather than the use type name, and the metric's percent setting is
     * applied so the preview scales values as the real chart does.
     */
    private DataSet handlePreview(Map<String, Object> paramMap,
                                  Pair<UseTypeEnum, Integer> useTypeAndIndex) {
        AnalyseTplLargeBoardDTO analyseTplLargeBoardDTO = this.getTplLargeBoardByDB(paramMap);
        int index = useTypeAndIndex.getRight();
        // getMetricAtIndex gives null for an empty list or an out-of-range position, and a null
        // element stored at a valid position also reaches the null check below.
        AnalyseTplChartMetricDTO dataMetric = this.getMetricAtIndex(analyseTplLargeBoardDTO.getDataMetrics(), index);

        if (dataMetric == null) {
            return null;
        }

        UseTypeEnum useType = useTypeAndIndex.getLeft();
        // The amounts are chosen by this subclass's use type, not by the metric's own use type, so
        // a subclass whose type has no fixed amount gets an empty row list.
        List<Object[]> values = this.populateMetricValues(dataMetric, useType);
        // Must run before createRow because it rewrites the amount inside the row arrays; with
        // showPercent on, 0.12 becomes 12.00.
        this.configByScheme(dataMetric, values);

        return createRow(this.getClass().getName(),
                this.createValueRowKeys(useType).toArray(new String[0]),
                this.createDataTypes().toArray(new DataType[0]),
                values);
    }

    /**
     * Computes the real metric value. It validates the query's system and model, loads the
     * large-board scheme by its id, picks the metric at this subclass's position and delegates the
     * calculation to the service that matches the metric's own use type. Each missing piece
     * (metric, use type, organisations, currencies, service) ends the method with null rather than
     * an empty dataset.
     */
    private DataSet handleRegularCase(Map<String, Object> paramMap,
                                      Pair<UseTypeEnum, Integer> useTypeAndIndex) {
        // 获取分析报告查询参数
        AnalyseReportQueryDTO queryDTO = this.getAnalyseReportQueryDTO(paramMap);
        // 校验体系
        FundPlanSystem system = validateSystem(queryDTO.getSystemId());
        // 校验模型
        PredictionModelDTO modelDTO = validateModel(queryDTO.getPredictModelId());
        // 加载预览页面信息
        AnalyseTplLargeBoardDTO analyseTplLargeBoardDTO = this.loadAnalyseScheme(queryDTO.getAnalyseSchemeId());
        // Zero-based position from the subclass; with three metrics configured, positions 0 to 2
        // are valid and anything larger returns null below.
        int index = useTypeAndIndex.getRight();
        // 获取指标列表
        List<AnalyseTplChartMetricDTO> dataMetrics = analyseTplLargeBoardDTO.getDataMetrics();
        // Checked before get, so a scheme holding fewer metrics than this subclass expects yields
        // no data instead of an IndexOutOfBoundsException.
        if (EmptyUtil.isEmpty(dataMetrics) || dataMetrics.size() <= index) {
            return null;
        }
        AnalyseTplChartMetricDTO dataMetric = dataMetrics.get(index);
        if (EmptyUtil.isEmpty(dataMetric)) {
            return null;
        }
        // 初始化值数组
        List<Object> values = new ArrayList<>(4);
        // 构建values
        // 根据用途类型初始化相应的服务，并从服务中获取对应的 BigDecimal 值
        UseTypeEnum currentType = UseTypeEnum.getEnum(dataMetric.getUseType());
        // UseTypeEnum.getEnum maps the metric's stored use type code; an unrecognised code ends
        // with null before any organisation or currency lookup.
        if (EmptyUtil.isEmpty(currentType)) {
            return null;
        }
        // The organisation and currency lists serve only as emptiness checks here: an empty list
        // ends with null, and neither list is passed on to getBizValue.
        List<Long> orgWithSubIds = this.getOrgWithSubIds(queryDTO, system);
        if (EmptyUtil.isEmpty(orgWithSubIds)) {
            return null;
        }
        List<Long> currencyIds = this.getCurrencyIds(queryDTO, system);
        if (EmptyUtil.isEmpty(currencyIds)) {
            return null;
        }
        // The service is picked by the metric's own use type rather than by this subclass, so the
        // value can come from a different subclass than the one serving the chart; each call
        // creates a new instance.
        BaseBizMetricQingDataService serviceByUseType = this.getServiceByUseType(currentType);
        if (serviceByUseType == null) {
            return null;
        }

        // Column keys still come from this subclass's use type, so they match what getCols
        // declared even when another service computed the value.
        UseTypeEnum useType = useTypeAndIndex.getLeft();

        // Row layout is [metric name, value], the same order as createValueRowKeys and
        // createDataTypes.
        values.add(dataMetric.getName());
        // The base getBizValue returns zero, so a service that does not override it shows 0 for
        // the metric.
        BigDecimal value = serviceByUseType.getBizValue(queryDTO, system, modelDTO, dataMetric);
        values.add(value);
        // 按方案配置处理百分比
        List<Object[]> dataSetRow = new ArrayList<>();
        // Wrapped as a single Object[] row because configByScheme and createRow both take a list
        // of rows.
        dataSetRow.add(values.toArray());
        // Multiplies the value by 100 inside the row array when the metric shows percentages, so
        // 0.35 becomes 35.00; this must happen before createRow is called.
        this.configByScheme(dataMetric, dataSetRow);

        // createRow receives the class name, the two column keys and the two data types, so the
        // dataset has exactly the columns that getCols declares.
        return createRow(this.getClass().getName(),
                this.createValueRowKeys(useType).toArray(new String[0]),
                this.createDataTypes().toArray(new DataType[0]),
                dataSetRow);
    }

    /**
     * Produces the two column keys in the fixed order label then value; the lower-casing must
     * match getCols so the chart can pair its fields with the data columns.
     */
    private List<String> createValueRowKeys(UseTypeEnum useType) {
        List<String> valueRowKeys = new ArrayList<>(2);
        valueRowKeys.add(useType.getValue().toLowerCase() + ".name");
        valueRowKeys.add(useType.getValue().toLowerCase());
        return valueRowKeys;
    }

    /**
     * Runs parallel to createValueRowKeys: position 0 is the String label and position 1 the
     * BigDecimal amount, and every row array must hold its values in that order.
     */
    private List<DataType> createDataTypes() {
        List<DataType> dataTypes = new ArrayList<>(2);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.BigDecimalType);
        return dataTypes;
    }

    /**
     * Appends one fixed-amount row named after the use type for the operational view. Only the
     * four total types have an entry, so any other use type, CUSTOM included, leaves the list
     * empty and the dataset has no rows.
     */
    private void populateValues(UseTypeEnum useType, List<Object[]> values) {
        switch (useType) {
            case TOTAL_INFLOW:
                values.add(new Object[]{useType.getName(), 4253.66});
                break;
            case TOTAL_OUTFLOW:
                values.add(new Object[]{useType.getName(), 4306.28});
                break;
            case TOTAL_FUNDS:
                values.add(new Object[]{useType.getName(), 456.08});
                break;
            case TOTAL_FUNDS_GAPS:
                values.add(new Object[]{useType.getName(), 93.65});
                break;
            default:
                break;
        }

    }

    /**
     * Uses the same fixed amounts as populateValues but labels the row with the metric's
     * configured name; returns a one-row list for the four total types and an empty list
     * otherwise.
     */
    private List<Object[]> populateMetricValues(AnalyseTplChartMetricDTO dataMetric, UseTypeEnum useType) {
        List<Object[]> values = new ArrayList<>(1);
        switch (useType) {
            case TOTAL_INFLOW:
                values.add(new Object[]{dataMetric.getName(), 4253.66});
                break;
            case TOTAL_OUTFLOW:
                values.add(new Object[]{dataMetric.getName(), 4306.28});
                break;
            case TOTAL_FUNDS:
                values.add(new Object[]{dataMetric.getName(), 456.08});
                break;
            case TOTAL_FUNDS_GAPS:
                values.add(new Object[]{dataMetric.getName(), 93.65});
                break;
            default:
                break;
        }
        return values;
    }

    /**
     * Applies the metric's percent setting to the amount in position 1 of every row, changing the
     * arrays themselves; with showPercent off the rows are left as they are.
     */
    private void configByScheme(AnalyseTplChartMetricDTO dataMetric, List<Object[]> values) {
        if (dataMetric.isShowPercent()) {
            for (Object[] value : values) {
                // Going through toString lets both the Double sample amounts and BigDecimal values
                // work: Double 0.125 becomes BigDecimal 0.125 and then 12.500.
                value[1] = new BigDecimal(value[1].toString()).multiply(new BigDecimal("100"));
            }
        }
    }

    /**
     * Returns the element at the zero-based index, or null when the list is empty or too short;
     * the element itself may also be null.
     */
    private AnalyseTplChartMetricDTO getMetricAtIndex(List<AnalyseTplChartMetricDTO> dataMetrics, int index) {
        return !EmptyUtil.isEmpty(dataMetrics) && dataMetrics.size() > index ? dataMetrics.get(index) : null;
    }

    /**
     * 加载分析大屏分析模板
     *
     * @param number 方案标识
     */
    private AnalyseTplLargeBoardDTO loadAnalyseScheme(Object number) {
        // The scheme id arrives as Object and is cast to Long, so the query must carry a Long
        // here; any other type fails with a ClassCastException before the lookup runs.
        AnalyseTplLargeBoardDTO analyseTplLargeBoardDTO =
                new AnalyseSchemeServiceImpl().loadLargeBoardAnalyseSchemeByNumber((Long) number);
        // Asserts that the scheme exists, with a localized message asking the user to configure a
        // forecast analysis scheme for the system first; the code after this point uses the result
        // without a null check.
        CffAssertUtil.isNotNull(analyseTplLargeBoardDTO,
                ResManager.loadKDString("请先配置体系下的预测分析方案。", "AbstractDecisionDataService_1", "tmc-cff-report", new Object[0]));
        return analyseTplLargeBoardDTO;
    }

    /**
     * 获取业务指标值，默认返回0，由子类覆盖
     *
     * @param queryDTO   分析报告查询的数据传输对象，包含了分析报告所需查询的条件信息
     * @param system     资金计划系统，包含了执行预测所需的系统配置信息
     * @param modelDTO   预测模型的数据传输对象，包含了执行预测所需的模型配置信息
     * @param metricDTO  图表指标的数据传输对象，包含了图表展示和预测分析所需指标的信息
     * @return 返回一个BigDecimal对象，表示业务指标值
     */
    protected BigDecimal getBizValue(AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
                                     PredictionModelDTO modelDTO,
                                     AnalyseTplChartMetricDTO metricDTO) {
        // Default for subclasses that do not compute a value. handleRegularCase calls this on the
        // service chosen by the metric's use type, so that class is the one whose override counts.
        return BigDecimal.ZERO;
    }

    /**
     * 根据流动类型汇总预测金额
     *
     * @param queryDTO 分析报告查询参数
     * @param system   资金计划体系
     * @param modelDTO 预测模型
     * @return 流动类型编码与金额的映射
     */
    protected Map<String, BigDecimal> getBalanceByFlowType(AnalyseReportQueryDTO queryDTO,
                                                           FundPlanSystem system, PredictionModelDTO modelDTO) {

        // Keys are FlowType numbers and values are summed amounts in the requested unit; every
        // early return hands back this map, so callers get an empty map rather than null.
        Map<String, BigDecimal> flowValueMap = new HashMap<>(2);

        // 体系维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The subject dimension is used only at the end, to map each row's subject member to its
        // flow type.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 预测时点
        PeriodMember pointMember = this.getPredictPointPeriodMember(queryDTO, periodDim);
        // Without a forecast point period nothing can be queried, so the empty map is returned.
        if (pointMember == null) {
            return flowValueMap;
        }
        // 根据截止期(时点+日期范围) 获取最终查询期间
        Set<Long> predictPeriodScope = new HashSet<>(queryDTO.getPredictPeriodScope());
        // Takes the period members reached from the point member by predictNum, then keeps only
        // those also in the query's period scope; a helper result [P1,P2,P3] with scope {P2,P9}
        // leaves [P2].
        List<PeriodMember> periodScopeMemberByNum = PeriodHelper.getPeriodScopeMemberByNum(
                periodDim, pointMember.getId(), queryDTO.getPredictNum());
        periodScopeMemberByNum = periodScopeMemberByNum.stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .collect(Collectors.toList());
        // When the intersection is empty the point period alone is used, so the later get(0)
        // always finds an element.
        if (EmptyUtil.isEmpty(periodScopeMemberByNum)) {
            periodScopeMemberByNum = new ArrayList<>(1);
            periodScopeMemberByNum.add(pointMember);
        }

        // Passing true puts formula-term subjects as well as in/out subjects into the subject
        // filter.
        Map<String, List<Long>> mainDimMap = this.getMainDimMap(queryDTO, system, modelDTO, true);
        // 查询预测数据
        Map<String, List<PredictData>> predictMapByType = this.loadPredictBalance(queryDTO,
                system, periodScopeMemberByNum, mainDimMap);
        // 预测
        List<PredictData> predictDataList = predictMapByType.getOrDefault("cff_inoutcollect", new ArrayList<>(0));

        // Forecast rows come from the "cff_inoutcollect" entry, or an empty list when it is
        // absent; mergeData then folds rows that share an id into one row with the summed predict
        // amount.
        predictDataList = this.mergeData(predictDataList);
        Long dimensionId = periodDim.getId();
        List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convert(predictDataList);
        // Every row's period value is overwritten with the first period in the scope, so amounts
        // spread over several periods collapse onto one period key. Two rows for P2 and P3 with
        // equal other members both become P2 and are summed by the grouping below.
        PeriodMember periodMember = periodScopeMemberByNum.get(0);
        reportDataDTOS.forEach(v -> v.getDimensionInfoBean().replaceValueIfContains(dimensionId, periodMember.getId()));

        // 1.合并第1次处理
        // 1.1 按维度分组
        Map<DimensionInfoBean, List<ReportDataDTO>> groupByDim =
                reportDataDTOS.stream().collect(Collectors.groupingBy(ReportDataDTO::getDimensionInfoBean));
        // 1.2 合并同维度数据
        List<ReportDataDTO> mergeDimData = groupByDim.entrySet().stream().map(entry -> {
            // Each group becomes one base-unit row whose value is the sum of the group's values,
            // leaving one row per full dimension combination.
            ReportDataDTO dataDTO = new ReportDataDTO();
            dataDTO.setSystemId(system.getId());
            dataDTO.setDimensionInfoBean(entry.getKey());
            dataDTO.setAmountUnit(AmountUnitEnum.ONE);
            // Summing starts from zero; groupingBy never creates an empty group, so each sum
            // covers at least one row.
            BigDecimal reduce =
                    entry.getValue().stream().map(ReportDataDTO::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            dataDTO.setValue(reduce);
            return dataDTO;
        }).collect(Collectors.toList());

        // 2.补充公式项数据
        // 2.1 构建IndexMap
        ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap = new ReportDataIndexQueryMap<>(16);
        // Indexes the merged rows by dimension ids and member ids so that createCompleteData can
        // find every row matching a dimension combination.
        for (ReportDataDTO reportDataDTO : mergeDimData) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            indexQueryMap.addData(dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), reportDataDTO);
        }

        // 2.2 预测公式更新
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, modelDTO, system);

        // Builds one row for every combination of organisation, currency, subject (in/out and
        // formula items) and the point period, with zero where no data matched. The report handed
        // to the calculation therefore holds a row, possibly zero, for each combination.
        List<ReportDataDTO> completeData = this.completeFormulaItemData(
                queryDTO, system, modelDTO, indexQueryMap, pointMember);

        // 3. 构建分析报告
        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        // Amount unit and period scope come from the query; the report data stays in the base unit
        // until convertUnit runs after the calculation.
        analyseReportDTO.setSystem(system);
        analyseReportDTO.setAmountUnitEnum(AmountUnitEnum.get(queryDTO.getAmountUnit()));
        analyseReportDTO.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        analyseReportDTO.setReportDataList(completeData);

        // 4. 执行计算公式
        ReportCalculateDTO reportCalculateDTO = this.buildReportCalculateDTO(analyseReportDTO, modelDTO,
                system, pointMember);
        // The calculation covers the point period only (see buildReportCalculateDTO); the steps
        // after it read their values from analyseReportDTO's data list.
        ReportCalculateServiceImpl reportCalculateService = new ReportCalculateServiceImpl();
        reportCalculateService.calculateReportForPredictAnalyse(reportCalculateDTO);

        // 5. 货币维度处理
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        // Currency conversion uses the rate map from initExchangeRate, keyed by source currency
        // member id; a currency with no entry keeps its amount, since the default rate is 1.
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // 汇率信息
        Map<Object, BigDecimal> exchangeRateMap = this.initExchangeRate(queryDTO, system);
        // 指定单币种
        // 需要进行汇总
        if (EmptyUtil.isNoEmpty(reportCurrencyId)) {
            // Rows are converted and regrouped only when a report currency is set. Each row's
            // currency member is replaced by the report currency and amounts meeting under one key
            // are summed, so CNY 100 at rate 1 plus USD 10 at rate 7 gives one row of 170.
            List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
            Map<DimensionInfoBean, ReportDataDTO> convertDataMap = new HashMap<>(reportDataList.size());
            for (ReportDataDTO reportDataDTO : reportDataList) {
                processSingleDataItem(reportDataDTO, currencyDim, reportCurrencyId, system, exchangeRateMap, convertDataMap);
            }
            // Replaces the data list with the regrouped rows; without a report currency the list
            // keeps one row per currency with the original amounts.
            analyseReportDTO.setReportDataList(new ArrayList<>(convertDataMap.values()));
        }
        // Converts every remaining row from the base unit to the query's unit before the flow
        // totals are summed.
        convertUnit(analyseReportDTO);

        // No report rows means no flow totals, and the actual-data step below is skipped too.
        if (EmptyUtil.isEmpty(analyseReportDTO.getReportDataList())) {
            return flowValueMap;
        }

        // 科目维度获取流动类型
        Map<Long, FlowType> subjectFlowMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId,
                        AccountMember::getFlowType, (v1, v2) -> v1));
        // 更新计算结果
        List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
        // Each row adds its value to the total of its subject's flow type. Rows with no subject
        // member, or with a subject that has no known flow type, are skipped, and when account ids
        // repeat the first flow type is kept.
        for (ReportDataDTO dataDTO : reportDataList) {
            updateFlowValueMap(dataDTO, subjectDim, subjectFlowMap, flowValueMap);
        }

        // 实际数据
        AmountUnitEnum amountUnitEnum = AmountUnitEnum.get(queryDTO.getAmountUnit());
        // Actual data is added on top of the forecast totals only when the query lists predict
        // data ids, the "fbd_predict_biz_data" entry has rows and the amount unit resolves.
        List<Long> predictDataIds = queryDTO.getPredictDataIds();
        List<PredictData> predictBizDataList = predictMapByType.getOrDefault("fbd_predict_biz_data", new ArrayList<>(0));
        if (EmptyUtil.isEmpty(predictDataIds) || EmptyUtil.isEmpty(predictBizDataList) || EmptyUtil.isEmpty(amountUnitEnum)) {
            return flowValueMap;
        }

        // 合并
        predictBizDataList = this.mergeData(predictBizDataList);
        // 保存所有转换后的币种数据
        Map<DimensionInfoBean, ReportDataDTO> convertDataMap = new HashMap<>(reportDataList.size());
        // A set gives constant-time membership checks for each source id below.
        Set<Long> idSet = new HashSet<>(predictDataIds);
        for (PredictData predictData : predictBizDataList) {
            List<Long> sourceIdList = predictData.getSourceIdList();
            if (EmptyUtil.isEmpty(sourceIdList)) {
                continue;
            }
            // A row is kept when at least one of its source ids is among the requested ids: source
            // ids [3,8] with requested {8} keep it, [3,5] drop it.
            boolean noneMatch = sourceIdList.stream().noneMatch(idSet::contains);
            if (noneMatch) {
                continue;
            }

            // Converted rows are regrouped into convertDataMap under the report currency; without
            // one, rows keep their own currency and amount, as the forecast rows do.
            ReportDataDTO reportData = AnalyseReportDataConvert.convert(predictData);
            // 指定单币种
            // 需要进行汇总转换
            if (EmptyUtil.isNoEmpty(reportCurrencyId)) {
                processSingleDataItem(reportData, currencyDim, reportCurrencyId, system, exchangeRateMap, convertDataMap);
            } else {
                convertDataMap.merge(reportData.getDimensionInfoBean(), reportData, (existing, current) -> {
                    existing.setValue(existing.getValue().add(current.getValue()));
                    return existing;
                });
            }
        }

        // Values in the actual-data map are still in the base unit; each is converted to the query
        // unit and then added to the same flow totals as the forecast rows.
        Collection<ReportDataDTO> values = convertDataMap.values();
        // 单位转换，并汇总
        for (ReportDataDTO convertData : values) {
            BigDecimal convert = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, convertData.getValue());
            convertData.setValue(convert);
            // Adding through updateFlowValueMap makes each flow type's total forecast plus actual:
            // 200 forecast inflow plus 50 actual inflow gives 250.
            updateFlowValueMap(convertData, subjectDim, subjectFlowMap, flowValueMap);
        }

        return flowValueMap;
    }

    /**
     * Adds a row's value to the running total of its subject's flow type, keyed by the FlowType
     * number.
     */
    private void updateFlowValueMap(ReportDataDTO dataDTO, Dimension subjectDim, Map<Long, FlowType> subjectFlowMap, Map<String, BigDecimal> flowValueMap) {
        // 科目维度
        DimensionInfoBean dimensionInfoBean = dataDTO.getDimensionInfoBean();
        // The subject member is looked up by the subject dimension's id and cast to Long below, so
        // it must be stored as a Long.
        Object memberByDimensionId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
        if (EmptyUtil.isEmpty(memberByDimensionId)) {
            return;
        }
        FlowType flowType = subjectFlowMap.get(memberByDimensionId);
        if (EmptyUtil.isEmpty(flowType)) {
            return;
        }
        // putIfAbsent seeds zero so that computeIfPresent always finds an entry; two inflow rows
        // of 30 and 50 leave the inflow total at 80.
        flowValueMap.putIfAbsent(flowType.getNumber(), BigDecimal.ZERO);
        flowValueMap.computeIfPresent(flowType.getNumber(),
                (k, v) -> v.add(CommonUtils.getValueIfNull(dataDTO.getValue())));
    }

    /**
     * Converts each row from AmountUnitEnum.ONE to the report's unit by changing its value; every
     * row builder in this class sets ONE, which is the source unit passed to AmountUtil.convert.
     */
    private void convertUnit(AnalyseReportDTO reportDTO) {
        List<ReportDataDTO> reportDataList = reportDTO.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // 目标单位
        AmountUnitEnum amountUnitEnum = reportDTO.getAmountUnitEnum();
        for (ReportDataDTO reportDataDTO : reportDataList) {
            // 原单位是元
            BigDecimal convert = AmountUtil.convert(AmountUnitEnum.ONE,
                    amountUnitEnum, reportDataDTO.getValue());
            reportDataDTO.setValue(convert);
        }
    }

    /**
     * 处理单个数据项，根据维度信息和汇率信息，将数据转换为指定货币，并合并到结果映射中
     *
     * @param reportDataDTO   原始报告数据对象，包含维度信息和数值信息
     * @param currencyDim     货币维度对象，用于识别原始数据中的货币类型
     * @param reportCurrencyId 目标货币ID，表示需要将数据转换到的货币类型
     * @param system          系统对象，包含系统的相关配置信息
     * @param exchangeRateMap 汇率映射，用于获取不同货币到目标货币的汇率信息
     * @param convertDataMap  结果映射，保存转换后的数据，键为转换后的维度信息，值为转换后的数据对象
     */
    private void processSingleDataItem(ReportDataDTO reportDataDTO, Dimension currencyDim,
                                       Long reportCurrencyId, FundPlanSystem system,
                                       Map<Object, BigDecimal> exchangeRateMap,
                                       Map<DimensionInfoBean, ReportDataDTO> convertDataMap) {
        // The currency member is cast to Long and serves as the rate key; a currency with no rate
        // keeps its amount, since the default rate is 1.
        DimensionInfoBean dimensionBean = reportDataDTO.getDimensionInfoBean();
        Long originalCurrencyId = (Long) dimensionBean.getMemberByDimensionId(currencyDim.getId());
        DimensionInfoBean targetBean = dimensionBean.copy();
        // The target key carries the report currency instead of the row's own, so rows that differ
        // only by currency share one key.
        targetBean.replaceValueIfContains(currencyDim.getId(), reportCurrencyId);

        // A value of 100 with rate 7.1 becomes 710.0 in the report currency.
        BigDecimal convertedValue = CommonUtils.getValueIfNull(reportDataDTO.getValue())
                .multiply(exchangeRateMap.getOrDefault(originalCurrencyId, BigDecimal.ONE));

        // The first row for a key is inserted as a new base-unit row and later rows add their
        // value to it, so convertDataMap ends with one summed row per target combination as judged
        // by DimensionInfoBean's equals and hashCode.
        convertDataMap.merge(targetBean, createBaseDataDTO(system, targetBean, convertedValue),
                (existing, current) -> {
                    existing.setValue(existing.getValue().add(current.getValue()));
                    return existing;
                });
    }

    /**
     * 根据体系和维度信息创建报告数据
     * 该方法用于生成一个新的报告数据对象，该对象包含指定体系、维度信息和数值，单位为元
     *
     * @param system         体系对象，包含体系的唯一标识等信息
     * @param dimensionBean  维度信息对象，包含维度的具体信息
     * @param value          数值，表示该维度下的数据值
     * @return 返回一个新的报告数据对象，包含了体系、维度信息、数值等信息
     */
    private ReportDataDTO createBaseDataDTO(FundPlanSystem system, DimensionInfoBean dimensionBean, BigDecimal value) {
        // Every row built here is in the base unit AmountUnitEnum.ONE, which convertUnit and the
        // actual-data step use as their source unit.
        ReportDataDTO dto = new ReportDataDTO();
        dto.setSystemId(system.getId());
        dto.setDimensionInfoBean(dimensionBean);
        dto.setAmountUnit(AmountUnitEnum.ONE);
        dto.setValue(value);
        return dto;
    }

    /**
     * 构建报告计算对象
     *
     * @param analyseReportDTO 报告分析对象，包含报告的基本信息和数据
     * @param modelDTO 预测模型对象，包含预测模型的相关参数和配置
     * @param system 资金计划系统对象，包含资金计划系统的相关信息
     * @param beginPeriodMem 期间成员对象，包含预测的开始期间信息
     * @return 返回构建好的报告计算对象
     */
    private ReportCalculateDTO buildReportCalculateDTO(
            AnalyseReportDTO analyseReportDTO, PredictionModelDTO modelDTO, FundPlanSystem system,
            PeriodMember beginPeriodMem) {
        // The calculation is limited to the single period passed in, which getBalanceByFlowType
        // supplies as the forecast point period.
        List<Long> periodIdList = Collections.singletonList(beginPeriodMem.getId());
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setModelDTO(modelDTO);
        reportCalculateDTO.setReport(analyseReportDTO);
        reportCalculateDTO.setSystem(system);
        reportCalculateDTO.setPeriodScope(periodIdList);
        return reportCalculateDTO;
    }

    /**
     * 补充完整数据
     *
     * @param queryDTO          查询对象，包含查询条件
     * @param system            资金计划系统对象，提供系统上下文信息
     * @param modelDTO          预测模型对象，用于数据预测
     * @param indexQueryMap     数据索引查询映射，用于根据维度信息快速查询数据
     * @param beginPeriodMem    预测开始时期的期间对象
     * @return 完整数据列表，包含了根据维度组合和预测数据补充后的结果
     */
    private List<ReportDataDTO> completeFormulaItemData(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, PredictionModelDTO modelDTO, ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap, PeriodMember beginPeriodMem) {
        // 1. 构建维度集合
        Map<String, List<Long>> mainDimMap = this.getMainDimMap(queryDTO, system, modelDTO, true);

        // The period entry is forced to the single point period so the Cartesian product has
        // exactly one period member.
        mainDimMap.put(CffDimensionEnum.PERIOD.getNumber(), Collections.singletonList(beginPeriodMem.getId()));

        // descartes combines one member from each list: 2 organisations, 3 currencies, 4 subjects
        // and 1 period give 24 combinations.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(new ArrayList<>(mainDimMap.values()));
        // Dimension ids are taken in the iteration order of ForecastDetailProp.HEAD_MAPPING_MAP,
        // and createCompleteData pairs each combination's member ids with this list by position.
        List<Long> dimensionIdList = new ArrayList<>(ForecastDetailProp.HEAD_MAPPING_MAP.size());
        for (Map.Entry<String, String> headMapping : ForecastDetailProp.HEAD_MAPPING_MAP.entrySet()) {
            // A main dimension must exist for each mapped key, since its id is read without a null
            // check.
            Dimension mainDimension = system.getMainDimensionByDimType(DimensionType.getDimsionByNumber(headMapping.getKey()));
            dimensionIdList.add(mainDimension.getId());
        }

        // Every combination yields a row, so the result size equals the product of the list sizes
        // even when most rows have no data.
        return descartes.stream().map(item -> this.createCompleteData(item, dimensionIdList, indexQueryMap, system)).collect(Collectors.toList());
    }

    /**
     * 创建报告数据的完整信息
     *
     * @param item 包含各维度成员 ID 的列表
     * @param dimensionIdList 维度 ID 的列表，用于索引和匹配数据
     * @param indexQueryMap 用于查找报告数据的索引查询映射
     * @param system 资金计划系统信息，包括系统 ID 等
     * @return 完整的报告数据对象
     */
    private ReportDataDTO createCompleteData(List<Long> item, List<Long> dimensionIdList, ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap,
                                             FundPlanSystem system) {
        // 构建维度信息对象
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        // The member list is copied into a new ArrayList for each combination, while one shared
        // dimensionIdList instance is reused across all of them.
        dimensionInfoBean.setMemberIdList(new ArrayList<>(item));
        dimensionInfoBean.setDimensionIdList(dimensionIdList);

        // 使用索引查询映射查找匹配的报告数据
        List<ReportDataDTO> list = indexQueryMap.findList(dimensionInfoBean);

        // 构建报告数据对象
        ReportDataDTO dataDTO = new ReportDataDTO();
        // Rows found through the index for this combination are summed, and zero is used when none
        // match, so every combination still produces a row in the base unit.
        dataDTO.setSystemId(system.getId());
        dataDTO.setDimensionInfoBean(dimensionInfoBean);
        dataDTO.setAmountUnit(AmountUnitEnum.ONE);

        // 根据查询结果设置金额，若无数据则金额为0
        BigDecimal amt = EmptyUtil.isEmpty(list) ? BigDecimal.ZERO : list.stream().map(ReportDataDTO::getValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        dataDTO.setValue(amt);
        return dataDTO;
    }


    /**
     * Loads forecast rows for the system and model between the earliest start and the latest end
     * of the given periods. It then filters each data-type list down to rows whose subject is in
     * the subject filter and whose period lies inside that range.
     */
    private Map<String, List<PredictData>> loadPredictBalance(AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
                                                              List<PeriodMember> periodScopeMemberByNum,
                                                              Map<String, List<Long>> mainDimMap) {

        // 查询期间最早日期
        Date startDate = periodScopeMemberByNum.stream().map(PeriodMember::getStartDate).min(Date::compareTo).orElse(null);
        // 查询期间最晚日期
        Date endDate = periodScopeMemberByNum.stream().map(PeriodMember::getEndDate).max(Date::compareTo).orElse(null);
        // An empty period list or missing dates gives an empty map, so the caller's getOrDefault
        // lookups fall back to empty lists.
        if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) {
            return new HashMap<>(0);
        }

        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(startDate);
        predictDataQueryDTO.setEndDate(endDate);

        // The repository groups its result by data type key; getBalanceByFlowType reads
        // "cff_inoutcollect" and "fbd_predict_biz_data" from it.
        Map<String, List<PredictData>> predictDataMapByType =
                ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
        if (EmptyUtil.isEmpty(predictDataMapByType)) {
            return new HashMap<>(0);
        }
        // 获取维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Keeps only period members lying wholly inside [startDate, endDate]: with Jan 1 to Mar
        // 31, a February member passes but a whole-year member fails because it ends later.
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> !i.getStartDate().before(startDate) && !i.getEndDate().after(endDate))
                .map(PeriodMember::getId)
                .collect(Collectors.toSet());
        // The subject filter comes from the main-dimension map, through getEmptySetIfNull for the
        // case where the subject entry is missing.
        Set<Long> predictIds = CommonUtils.getEmptySetIfNull(mainDimMap.get(CffDimensionEnum.SUBJECT.getNumber()));
        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMapByType.size());
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMapByType.entrySet()) {
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());
            for (PredictData predictData : predictDataList) {
                List<Dimension> dimensionList = predictData.getDimensionList();
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                Object subjectId = null;
                Object periodMemId = null;
                // dimensionList and dimensionValueList are parallel, so the value at index i
                // belongs to the dimension at index i; when several dimensions match a type, the
                // last one wins.
                for (int i = 0; i < dimensionList.size(); i++) {
                    Dimension dimension = dimensionList.get(i);
                    if (dimension.getDimType().isPeriodDim()) {
                        periodMemId = dimensionValueList.get(i);
                    }
                    if (dimension.getDimType().isSubjectDim()) {
                        subjectId = dimensionValueList.get(i);
                    }
                }
                // Subject is checked first: rows with no subject, or with a subject outside the
                // filter, are dropped whatever their period.
                if (EmptyUtil.isEmpty(subjectId) || !predictIds.contains(subjectId)) {
                    continue;
                }
                // A period value held as a Date skips the period-id check and the row is kept.
                if (periodMemId instanceof Date) {
                    filterData.add(predictData);
                    continue;
                }
                // Otherwise the period value must be the id of a member lying wholly inside the
                // date range.
                if (EmptyUtil.isNoEmpty(periodMemId) && periodIdSet.contains(periodMemId)) {
                    filterData.add(predictData);
                }
            }

            // Each data type key stays in the result even when all its rows were filtered out,
            // leaving an empty list under it.
            predictDataFilterMap.put(entryRow.getKey(), filterData);
        }

        // 返回
        return predictDataFilterMap;
    }

    /**
     * 合并预测数据列表中的重复数据，累加它们的预测金额
     *
     * @param predictDataList 预测数据列表，可能包含重复的预测数据
     * @return 合并后的预测数据列表，每个预测数据的ID唯一，且预测金额已经累加
     */
    private List<PredictData> mergeData(
            List<PredictData> predictDataList) {
        // Rows are keyed by id and duplicates add their predict amounts into the first row seen,
        // so two rows with id 5 and amounts 10 and 15 become one row of 25; that first row object
        // is changed in place.
        Map<Long, PredictData> mergedMap = predictDataList.stream().collect(Collectors.toMap(
                PredictData::getId,
                pd -> pd,
                (existing, newOne) -> {
                    existing.setPredictAmt(existing.getPredictAmt().add(newOne.getPredictAmt()));
                    return existing;
                }
        ));
        // The returned order follows the map, not the input list.
        return new ArrayList<>(mergedMap.values());
    }

    /**
     * 获取主维度映射表
     *
     * @param queryDTO 分析报告查询DTO对象，包含查询条件
     * @param system 预测系统对象，提供系统级的配置和上下文信息
     * @param predictionModelDTO 预测模型DTO对象，包含预测模型的相关配置
     * @param isContainFormula 是否包含公式项，用于控制返回的主维度成员中是否包含特定类型的成员
     * @return 返回包含各主维度及其成员ID列表的映射表
     */
    private Map<String, List<Long>> getMainDimMap(AnalyseReportQueryDTO queryDTO,
        FundPlanSystem system, PredictionModelDTO predictionModelDTO, boolean isContainFormula) {
        // Builds only the organisation, currency and subject filters; period and optional
        // dimensions are added elsewhere where needed.
        Map<String, List<Long>> mainDimMap = new HashMap<>();
        // 主维度：组织+子组织
        List<Long> orgIds = this.getOrgWithSubIds(queryDTO, system);
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(), orgIds);
        // 主维度：币种
        List<Long> currencyMemberIdList = this.getCurrencyIds(queryDTO, system);
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(), currencyMemberIdList);
        // 主维度：科目
        List<Long> subjectIds = predictionModelDTO.getPredictionItemList().stream()
                .filter(v -> {
                    // 公式项的话，输入类型为进/出，输入类型为公式项
                    if (isContainFormula) {
                        // With isContainFormula true both in/out and formula-term items qualify,
                        // otherwise only in/out items; both callers in this class pass true.
                        return v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT
                                || v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM;
                    }
                    // 基础项只要输入类型为进/出类型的
                    return v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT;
                }).map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toList());
        // Subject ids come from the model's prediction items, so subjects outside the model are
        // never queried; repeated ids are not removed.
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), subjectIds);
        return mainDimMap;
    }

    /**
     * 根据期初维度范围获取分析维度分组数据列表
     * 该方法根据给定的分析报告查询条件、系统、图表指标DTO、维度信息映射以及科目ID集合，
     * 查询期初数据，并按主维度进行分组
     *
     * @param system 分析系统对象，包含了系统的基本信息和配置
     * @param queryDTO 分析报告查询数据传输对象，包含了查询条件和参数
     * @param metricDTO 图表指标数据传输对象，包含了指标的主维度信息
     * @param allDimensionInfoBeanMap 维度信息映射，键为维度的独特标识，值为对应的维度信息对象
     * @param predictPeriodIds 期初科目ID集合
     * @param exchangeRate 汇率映射
     * @return 返回一个列表，包含了根据维度分组的数据对象
     */
    protected List<AnalyseDimensionGroupDataDTO>
        getAnalyseDimensionGroupDataListByPeriodBeginDimensionScope(
            FundPlanSystem system, AnalyseReportQueryDTO queryDTO, AnalyseTplChartMetricDTO metricDTO,
            Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> predictPeriodIds,
            Map<Object, BigDecimal> exchangeRate) {

        // The subject dimension selects beans by opening-balance subject; the currency dimension
        // locates the currency value among each opening row's dimensions.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);

        // 主维度信息
        String mainDim = metricDTO.getMainDim();
        // mainDim is a comma-separated list of dimension numbers, so "A,B" gives {"A","B"}; these
        // are matched against dimension numbers to pick the grouping dimensions.
        Set<String> mainDimSet = Arrays.stream(mainDim.split(",")).collect(Collectors.toSet());

        Map<String, List<Long>> tplMainDimMap = new HashMap<>();
        Map<Long, Set<Long>> dimMap = new HashMap<>();

        // Collects, per dimension id, every member found in beans whose subject is an
        // opening-balance subject: beans (org 1, subject 10) and (org 2, subject 10) give {orgDim:
        // {1,2}, subjectDim: {10}}.
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            // Beans with no subject member, or with a subject outside predictPeriodIds, add
            // nothing to the scope.
            if (EmptyUtil.isEmpty(subjectId) || !predictPeriodIds.contains(subjectId)) {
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

        // Only subjects actually found in the beans are queried; when none are found there is
        // nothing to load.
        Set<Long> formulaSubjectScope = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(formulaSubjectScope)) {
            return new ArrayList<>(0);
        }

        // Organisations and currencies come from the query, not from the beans, so only the
        // subject and optional dimensions are narrowed by the collected scope.
        tplMainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                this.getOrgWithSubIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(),
                new ArrayList<>(formulaSubjectScope));

        Map<Long, List<Long>> customMap = new HashMap<>(4);
        List<Dimension> optionDimensions = system.getOptionDimensionByDimType();
        // Each optional dimension with collected members becomes a custom filter keyed by
        // dimension id; optional dimensions with no members in scope add no filter.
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

        // 查询期初数据
        List<OpeningAmountDTO> openingAmountDTOList = this.loadOpeningAmountByDateRangeType(
                system, queryDTO, null, tplMainDimMap, customMap);

        // No opening rows gives an empty list rather than a group with no data.
        if (EmptyUtil.isEmpty(openingAmountDTOList)) {
            return new ArrayList<>(0);
        }
        // All opening amounts go into one group tagged "cff_openingamount", so the result list
        // holds at most one element.
        AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
        groupDataDTO.setDataType("cff_openingamount");
        List<Dimension> mainDimList = system.getMainDimList();

        // An unresolved unit falls back to AmountUnitEnum.ONE, the same unit the amounts are
        // converted from.
        AmountUnitEnum amountUnitEnum = CommonUtils.getOrDefault(
                AmountUnitEnum.get(queryDTO.getAmountUnit()), AmountUnitEnum.ONE);
        // Maps every main-dimension member id to its dimension id, keeping the first on
        // duplicates; this tells which dimension each custom member belongs to.
        Map<Long, Long> memberDimIdMap = mainDimList.stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, DimMember::getDimensionId, (v1, v2) -> v1));
        // The ids of the main dimensions whose number appears in the metric's mainDim list decide
        // which dimensions form the grouping key.
        Set<Long> mainDimIdSet = system.getMainDimList().stream()
                .filter(i -> mainDimSet.contains(i.getNumber()))
                .map(Dimension::getId)
                .collect(Collectors.toSet());

        // For each opening row, parallel lists of dimension ids and member values are built from
        // its organisation, currency and subject, plus up to three custom members.
        for (OpeningAmountDTO openingAmountDTO : openingAmountDTOList) {
            List<Long> dimIds = new ArrayList<>(mainDimList.size());
            List<Object> dimVal = new ArrayList<>(mainDimList.size());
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
                    default:
                        break;
                }
            }
            // A custom member is added only when it is found among the main-dimension members;
            // otherwise its dimension is unknown and the member stays out of the key.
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

            // 数据按照主维度进行汇总
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            // Only dimensions listed in the metric's mainDim enter the key; with only the subject
            // dimension listed, rows for different organisations and currencies but the same
            // subject share a key.
            for (int i = 0; i < dimIds.size(); i++) {
                Long dimId = dimIds.get(i);
                if (mainDimIdSet.contains(dimId)) {
                    dimensionInfoBean.addDimensionInfo(dimId, dimVal.get(i));
                }
            }

            // 当币种维度存在，则按汇率换算金额
            int currencyIndex = dimIds.indexOf(currencyDim.getId());
            // Conversion needs the currency dimension among the row's dimensions and a non-empty
            // currency value: 100 at rate 7 becomes 700, and a currency with no rate keeps 100.
            if (currencyIndex != -1) {
                Object currencyIdObj = dimVal.get(currencyIndex);
                if (EmptyUtil.isNoEmpty(currencyIdObj)) {
                    Long originalCurrencyId = (Long) currencyIdObj;
                    BigDecimal convertedValue = CommonUtils.getValueIfNull(openingAmountDTO.getPredictionAmount())
                            .multiply(exchangeRate.getOrDefault(originalCurrencyId, BigDecimal.ONE));
                    openingAmountDTO.setPredictionAmount(convertedValue);
                }
            }
            // 单位转换
            BigDecimal convertByUnit = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, openingAmountDTO.getPredictionAmount());
            // The amount is changed on the opening row itself, first by rate and then by unit,
            // before it goes into the group.
            openingAmountDTO.setPredictionAmount(convertByUnit);

            // Rows with equal keys are handed to putAndMergeData under the same bean.
            groupDataDTO.putAndMergeData(dimensionInfoBean, openingAmountDTO.getPredictionAmount());
        }

        return Collections.singletonList(groupDataDTO);
    }

    /**
     * Computes the query's date range, from the earliest start to the latest end of the period
     * members reached from the forecast point by predictNum and kept by the period scope. It
     * returns null when the point period or either date is missing, and getBalanceByFlowType
     * performs the same steps inline.
     */
    private DateRange getPredictPointPeriodDateRange(AnalyseReportQueryDTO queryDTO, FundPlanSystem system) {
        // 体系维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 预测时点
        PeriodMember pointMember = this.getPredictPointPeriodMember(queryDTO, periodDim);
        if (pointMember == null) {
            return null;
        }
        // 根据截止期(时点+日期范围) 获取最终查询期间
        Set<Long> predictPeriodScope = new HashSet<>(queryDTO.getPredictPeriodScope());
        List<PeriodMember> periodScopeMemberByNum = PeriodHelper.getPeriodScopeMemberByNum(
                periodDim, pointMember.getId(), queryDTO.getPredictNum());
        periodScopeMemberByNum = periodScopeMemberByNum.stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .collect(Collectors.toList());
        // Falling back to the point period means a scope with no overlap still covers one period
        // rather than none.
        if (EmptyUtil.isEmpty(periodScopeMemberByNum)) {
            periodScopeMemberByNum = new ArrayList<>(1);
            periodScopeMemberByNum.add(pointMember);
        }
        // 查询期间最早日期
        Date startDate = periodScopeMemberByNum.stream()
                .map(PeriodMember::getStartDate).min(Date::compareTo).orElse(null);
        // 查询期间最晚日期
        Date endDate = periodScopeMemberByNum.stream()
                .map(PeriodMember::getEndDate).max(Date::compareTo).orElse(null);
        if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) {
            return null;
        }
        // Members Feb 1–28 and Mar 1–31 give the range Feb 1 to Mar 31.
        return new DateRange(startDate, endDate);
    }

    /**
     * 根据维度范围获取分析维度数据组
     * 此方法根据给定的查询条件和指标信息，确定维度范围并查询预测数据，
     * 最终按指标主维度分组返回。
     *
     * @param system  分析系统对象，包含了系统的基本信息和配置。
     * @param queryDTO 分析报告查询数据传输对象，包含了查询的条件和参数。
     * @param metricDTO 图表指标数据传输对象，包含了指标的主维度信息。
     * @param allDimensionInfoBeanMap 维度信息映射，存储了所有维度的信息。
     * @param predictSubjectIds 预测科目ID集合，包含了需要进行预测的科目ID。
     * @param exchangeRate 汇率映射。
     * @return 返回一个分析维度数据组的列表，每个元素代表一个维度组合对应的数据。
     */
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByDimensionScope(
            FundPlanSystem system, AnalyseReportQueryDTO queryDTO, AnalyseTplChartMetricDTO metricDTO,
            Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> predictSubjectIds,
            Map<Object, BigDecimal> exchangeRate) {

        // Loads forecast rows for the subjects and optional-dimension members collected from the
        // beans, then groups them using the metric's main dimensions.
        Map<String, List<PredictData>> predictDataMap =
                this.getAnalyseDimensionGroupDataListByDimensionScopePredictDataMap(
                        queryDTO, system, allDimensionInfoBeanMap, predictSubjectIds);

        // 主维度信息
        String mainDim = metricDTO.getMainDim();
        // mainDim holds comma-separated dimension numbers; they are split into a set and matched
        // to the system's main dimensions to obtain their ids.
        Set<String> mainDimSet = Arrays.stream(mainDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList().stream()
                .filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId)
                .collect(Collectors.toSet());

        // The predicate is true for dimension ids outside the metric's main dimensions; the query
        // and exchange rates are passed along with it.
        return this.buildDimensionGroupByPredictData(
                queryDTO, exchangeRate, predictDataMap, dimId -> !mainDimIdSet.contains(dimId), system);
    }

    /**
     * Builds query filters from the beans whose subject is among predictSubjectIds and loads
     * forecast data by data type over the point period's date range. It returns an empty map when
     * no subject is found or no date range exists.
     */
    protected Map<String, List<PredictData>>
    getAnalyseDimensionGroupDataListByDimensionScopePredictDataMap(
            AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
            Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> predictSubjectIds) {
        // 体系维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        Map<String, List<Long>> mainDimMap = new HashMap<>();

        Map<Long, Set<Long>> dimMap = new HashMap<>();

        // Same scope collection as in the opening-balance variant: per dimension id, all members
        // of the beans whose subject qualifies.
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (EmptyUtil.isEmpty(subjectId) || !predictSubjectIds.contains(subjectId)) {
                continue;
            }
            // 满足条件的，构建维度范围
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

        // 获取科目维度范围
        // 经过计算，科目为空，则不处理
        Set<Long> subjectIds = dimMap.get(subjectDim.getId());
        // With no qualifying subject the query is not built and an empty map is returned.
        if (EmptyUtil.isEmpty(subjectIds)) {
            return new HashMap<>();
        }
        // Organisation and currency filters come from the query; the subject filter is the
        // collected subject set.
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                this.getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(queryDTO, system));

        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), new ArrayList<>(subjectIds));

        Map<Long, List<Long>> customMap = new HashMap<>(4);
        List<Dimension> optionDimensions = system.getOptionDimensionByDimType();
        for (Dimension optionDimension : optionDimensions) {
            Set<Long> formulaSetScope = dimMap.get(optionDimension.getId());
            if (EmptyUtil.isEmpty(formulaSetScope)) {
                continue;
            }
            // Optional dimensions are mapped to CffDimensionEnum by number. SETLTMENT and COMPANY
            // dimensions join the main filter under the enum number, CUSTOM dimensions go to the
            // custom filter under the dimension id, and any other kind adds no filter.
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
        // Without a point period date range the query is not run and an empty map is returned.
        DateRange dateRange = getPredictPointPeriodDateRange(queryDTO, system);
        if (dateRange == null) {
            return new HashMap<>();
        }
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setCustomDimMap(customMap);
        predictDataQueryDTO.setStartDate(dateRange.getStart());
        predictDataQueryDTO.setEndDate(dateRange.getEnd());
        // Unlike loadPredictBalance, the repository result is returned without the subject and
        // period post-filter.
        return ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
    }

    /**
     * 根据预测科目ID获取分析维度分组数据列表
     *
     * @param queryDTO 预测分析报告查询DTO，包含查询所需的参数
     * @param system 预测系统配置对象，包含系统的各项配置信息
     * @param predictIds 预测科目ID列表，用于查询分析维度数据
     * @param exchangeRate 汇率映射
     * @return 返回按科目分组的分析维度数据列表
     */
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListBySubjectId(
            AnalyseReportQueryDTO queryDTO, FundPlanSystem system, List<Long> predictIds,
            Map<Object, BigDecimal> exchangeRate) {
        // Loads forecast rows for the given subject ids over the point period's date range; an
        // empty subject list or a missing date range yields an empty map.
        Map<String, List<PredictData>> predictDataMap =
                this.getAnalyseDimensionGroupDataListBySubjectIdPredictDataMap(queryDTO, system, predictIds);

        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // The predicate is true for every dimension id except the subject dimension's, the
        // counterpart of the main-dimension predicate used by the dimension-scope variants.
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataMap,
                dimId -> !Objects.equals(subjectDim.getId(), dimId), system);
    }

    /**
     * Builds filters from the query's organisations and currencies plus the given subjects; no
     * optional-dimension filters are set.
     */
    protected Map<String, List<PredictData>>
    getAnalyseDimensionGroupDataListBySubjectIdPredictDataMap(AnalyseReportQueryDTO queryDTO,
            FundPlanSystem system, List<Long> predictIds) {
        // Empty subject ids leave nothing to query, so an empty map is returned before the date
        // range is computed.
        if (EmptyUtil.isEmpty(predictIds)) {
            return new HashMap<>(0);
        }

        DateRange dateRange = this.getPredictPointPeriodDateRange(queryDTO, system);
        if (dateRange == null) {
            return new HashMap<>(0);
        }
        Map<String, List<Long>> mainDimMap = new HashMap<>();

        // 主维度：组织+子组织
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                this.getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(queryDTO, system));

        // 主维度：科目
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), predictIds);

        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(dateRange.getStart());
        predictDataQueryDTO.setEndDate(dateRange.getEnd());

        // The result is returned as loaded, grouped by data type and without further filtering.
        return ForecastDetailRepository.loadPredictDataByParamAndDataType(predictDataQueryDTO, queryDTO);
    }

    /**
     * 根据期初科目id获取分析维度组数据列表
     *
     * @param queryDTO         分析报告查询DTO，包含查询所需的参数和条件
     * @param system           分析系统对象，包含系统的配置和维度信息
     * @param periodSubjectIds 期初科目ID列表
     * @param exchangeRate     汇率映射
     * @return 返回分析维度组数据列表
     * @see AnalyseReportQueryDTO
     * @see FundPlanSystem
     * @see AnalyseDimensionGroupDataDTO
     */
    protected List<AnalyseDimensionGroupDataDTO> getAnalyseDimensionGroupDataListByPeriodBeginSubjectId(
            AnalyseReportQueryDTO queryDTO, FundPlanSystem system,
            List<Long> periodSubjectIds, Map<Object, BigDecimal> exchangeRate) {
        // An empty opening-balance subject list returns before any query is made.
        if (EmptyUtil.isEmpty(periodSubjectIds)) {
            return new ArrayList<>(0);
        }
        Map<String, List<Long>> tplMainDimMap = new HashMap<>();
        tplMainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                this.getOrgWithSubIds(queryDTO, system));
        tplMainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(queryDTO, system));
        // The opening-balance query receives no rule ids and no custom filters.
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), periodSubjectIds);
        // 查询期初数据
        List<OpeningAmountDTO> openingAmountDTOList = this.loadOpeningAmountByDateRangeType(
                system, queryDTO, null, tplMainDimMap, null);

        if (EmptyUtil.isEmpty(openingAmountDTOList)) {
            return new ArrayList<>(0);
        }
        // 体系维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
        groupDataDTO.setDataType("cff_openingamount");
        for (OpeningAmountDTO openingAmountDTO : openingAmountDTOList) {
            // Each row is converted by the rate of its own currency member when one is set, so 100
            // at rate 7 becomes 700; the unit conversion then follows.
            if (EmptyUtil.isNoEmpty(openingAmountDTO.getCurrencyMemId())) {
                Long originalCurrencyId = openingAmountDTO.getCurrencyMemId();
                BigDecimal convertedValue = CommonUtils.getValueIfNull(openingAmountDTO.getPredictionAmount())
                        .multiply(exchangeRate.getOrDefault(originalCurrencyId, BigDecimal.ONE));
                openingAmountDTO.setPredictionAmount(convertedValue);
            }
            // 单位转换
            BigDecimal convertByUnit = AmountUtil.convert(AmountUnitEnum.ONE, CommonUtils.getOrDefault(
                    AmountUnitEnum.get(queryDTO.getAmountUnit()), AmountUnitEnum.ONE), openingAmountDTO.getPredictionAmount());
            openingAmountDTO.setPredictionAmount(convertByUnit);

            // The key holds only the subject dimension, so every organisation and currency of one
            // subject shares it: CNY 100 at rate 1 and USD 10 at rate 7 for subject S both land on
            // key {subject S}.
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()),
                    Collections.singletonList(openingAmountDTO.getSubjectId()));
            groupDataDTO.putAndMergeData(dimensionInfoBean, openingAmountDTO.getPredictionAmount());
        }
        return Collections.singletonList(groupDataDTO);
    }

    /**
     * 根据日期范围类型加载期初金额
     *
     * @param system             分析系统对象，包含系统的详细信息
     * @param queryDTO           分析报告查询DTO对象，用于构建查询条件
     * @param ruleIds            查询规则ID列表，用于缩小查询结果的范围
     * @param tplMainDimMap      主维度映射表，用于定义查询时的主要维度
     * @param customMap          自定义维度映射表，用于添加自定义维度查询条件
     * @return 返回期初金额DTO列表，包含了根据指定条件查询到的所有期初金额数据
     */
    private List<OpeningAmountDTO> loadOpeningAmountByDateRangeType(
            FundPlanSystem system, AnalyseReportQueryDTO queryDTO, List<Long> ruleIds,
            Map<String, List<Long>> tplMainDimMap, Map<Long, List<Long>> customMap) {
        // Chooses the balance date from where the begin period lies relative to the query's
        // current date, then loads opening amounts for that date; the list stays empty when
        // nothing is found.
        List<OpeningAmountDTO> openingAmountDTOList = new ArrayList<>(16);
        Date currentDate = queryDTO.getCurrentDate();
        Long beginPeriodId = queryDTO.getBeginPeriodId();
        // 体系维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        // The begin period must be a member of the period dimension, because its dates are read
        // directly below.
        PeriodMember beginPeriodMem = periodDim.getDimMemberById(beginPeriodId,
                PeriodMember.class);
        // The three cases are: the begin period contains the current date, it ended before the
        // current date, or it lies in the future.
        boolean inRange = DateRangeUtils.inRange(beginPeriodMem.getStartDate(), beginPeriodMem.getEndDate(),
                currentDate);
        boolean isHistory = beginPeriodMem.getEndDate().before(currentDate);
        // A begin period of Mar 1–31 with current date Mar 15 loads the balances of the day before
        // Mar 1.
        if (inRange) {
            // 期间包含当前日期，则取期间开始前1天的数据
            List<OpeningAmountDTO> historyData = this.loadOpeningAmount(queryDTO, ruleIds,
                    tplMainDimMap, customMap, DateUtils.getLastDay(beginPeriodMem.getStartDate(), 1));
            if (EmptyUtil.isNoEmpty(historyData)) {
                openingAmountDTOList.addAll(historyData);
            }
        } else if (isHistory) {
            // 历史期情况，找到当前日期所属的期间，进行查询
            List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
            PeriodType periodType = beginPeriodMem.getPeriodType();
            Long periodTypeId = beginPeriodMem.getPeriodTypeId();
            List<PeriodMember> reportPeriodMemList = new ArrayList<>(periodList.size());
            // Collects the children of every period member that match the begin period's type and
            // type id; for month-week periods the year-week children are added as well.
            for (PeriodMember periodMember : periodList) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(
                        periodType, periodTypeId));
                // 月周类型时，同时取年周类型的期间
                if (PeriodType.MONTH_WEEK == periodType) {
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(
                            PeriodType.YEAR_WEEK, periodTypeId));
                }
            }
            if (EmptyUtil.isNoEmpty(reportPeriodMemList)) {
                // The first collected period containing the current date is used: begin period
                // January, current date Mar 15 and a found period Mar 1–31 load the day before Mar
                // 1. When no period contains it, nothing is loaded.
                Optional<PeriodMember> periodMember = reportPeriodMemList.stream().filter(i ->
                        DateRangeUtils.inRange(i.getStartDate(), i.getEndDate(), currentDate)).findFirst();
                if (periodMember.isPresent()) {
                    PeriodMember periodMem = periodMember.get();
                    // 取所属期间开始前1天的数据
                    List<OpeningAmountDTO> historyData = this.loadOpeningAmount(queryDTO, ruleIds,
                            tplMainDimMap, customMap, DateUtils.getLastDay(periodMem.getStartDate(), 1));
                    if (EmptyUtil.isNoEmpty(historyData)) {
                        openingAmountDTOList.addAll(historyData);
                    }
                }
            }
        } else {
            // 未来期，取当前日期
            List<OpeningAmountDTO> futureData = this.loadOpeningAmount(queryDTO, ruleIds, tplMainDimMap, customMap, DateUtils.getCurrentDate());
            // A future begin period uses the date from DateUtils.getCurrentDate rather than the
            // query's current date.
            if (EmptyUtil.isNoEmpty(futureData)) {
                openingAmountDTOList.addAll(futureData);
            }
        }
        return openingAmountDTOList;
    }

    /**
     * 通过使用类型获取相应的业务指标服务
     *
     * @param useTypeEnum 使用类型枚举，用于确定要获取的服务类型
     * @return 与指定使用类型相对应的业务指标服务对象
     */
    private BaseBizMetricQingDataService getServiceByUseType(UseTypeEnum useTypeEnum) {
        // Maps a use type to a service instance, building a new object on every call.
        BaseBizMetricQingDataService service = null;
        switch (useTypeEnum) {
            case TOTAL_INFLOW:
                service = new InFlowBizMetricQingDataServiceImpl();
                break;
            case TOTAL_OUTFLOW:
                service = new OutFLowBizMetricQingDataServiceImpl();
                break;
            case TOTAL_FUNDS:
                service = new FundsBizMetricQingDataServiceImpl();
                break;
            case TOTAL_FUNDS_GAPS:
                service = new FundsGapsBizMetricQingDataServiceImpl();
                break;
            case CUSTOM:
                service = new CustomBizMetricQingDataServiceImpl();
                break;
            default:
                break;
        }
        // Use types with no case leave service null, which this assertion reports with the message
        // shown.
        CffAssertUtil.isNotNull(service, "getServiceByUseType error");
        return service;
    }

    /**
     * 根据预测科目ID获取分析维度分组数据列表
     *
     * @param queryDTO           分析报告查询DTO对象，包含查询所需的各项参数
     * @param system             预测系统配置对象，包含系统级的配置信息
     * @param stockIds           存量科目ID集合
     * @param beginPeriodIds     期初相关ID集合
     * @param exchangeRate       汇率映射
     * @return 返回按科目分组的分析维度数据列表
     */
    protected List<AnalyseDimensionGroupDataDTO> getPredictionAnalyseDimensionGroupDataListBySubjectId(
            AnalyseReportQueryDTO queryDTO, FundPlanSystem system, Set<Long> stockIds, Set<Long> beginPeriodIds,
            Map<Object, BigDecimal> exchangeRate) {
        // Without a point period date range no query is run and an empty list is returned.
        DateRange dateRange = getPredictPointPeriodDateRange(queryDTO, system);
        if (dateRange == null) {
            return new ArrayList<>(0);
        }
        Map<String, List<Long>> mainDimMap = new HashMap<>();

        // 主维度：组织+子组织
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                getOrgWithSubIds(queryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(queryDTO, system));

        // 主维度：科目
        mainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), CommonUtils.getEmptyListIfNull(stockIds));

        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setStartDate(dateRange.getStart());
        predictDataQueryDTO.setEndDate(dateRange.getEnd());

        // This loader also receives the system, the opening-balance ids and the stock ids, unlike
        // the loadPredictDataByParamAndDataType calls elsewhere in this class.
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadAllPredictDataByParamAndDataType(predictDataQueryDTO,
                system, queryDTO, beginPeriodIds, stockIds);
        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        // 体系维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Groups with the predicate true for every dimension except the subject dimension, as
        // getAnalyseDimensionGroupDataListBySubjectId does.
        return buildDimensionGroupByPredictData(queryDTO, exchangeRate, predictDataMap,
                dimId -> !Objects.equals(subjectDim.getId(), dimId), system);
    }

    /**
     * 根据维度范围获取预测分析维度组数据列表
     * 本方法用于根据指定的维度范围和其他查询参数，获取相应的预测分析维度组数据列表。
     * 数据以维度分组的形式返回，以便于后续的数据处理和分析。
     *
     * @param system 预测系统对象，包含系统的基本信息。
     * @param analyseReportQueryDTO 分析报告查询DTO，用于定义查询的具体条件。
     * @param metricDTO 图表指标DTO，定义了图表的主维度。
     * @param allDimensionInfoBeanMap 维度信息映射，用于存储所有维度的详细信息。
     * @param stockIds 存量科目ID集合，用于过滤查询结果。
     * @param beginPeriodIds 期初相关ID集合。
     * @param exchangeRate 汇率映射。
     * @return 返回一个分析维度组数据列表，每个元素包含基于特定维度组合的分析数据。
     */
    protected List<AnalyseDimensionGroupDataDTO> getPredictionAnalyseDimensionGroupDataListByDimensionScope(
            FundPlanSystem system, AnalyseReportQueryDTO analyseReportQueryDTO, AnalyseTplChartMetricDTO metricDTO,
            Map<String, DimensionInfoBean> allDimensionInfoBeanMap, Set<Long> stockIds,
            Set<Long> beginPeriodIds, Map<Object, BigDecimal> exchangeRate) {
        // 体系维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // Combines the dimension-scope filter building with the all-data loader used for stock and
        // opening-balance subjects, then groups by the metric's main dimensions.
        Map<String, List<Long>> mainDimMap = new HashMap<>();

        Map<Long, Set<Long>> dimMap = new HashMap<>();

        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            // Beans qualify only when their subject is in stockIds; stockIds is read directly
            // here, so it must not be null.
            if (EmptyUtil.isEmpty(subjectId) || !stockIds.contains(subjectId)) {
                continue;
            }
            // 满足条件的，构建维度范围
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

        // 获取科目维度范围
        // 经过计算，科目为空，则不处理
        Set<Long> subjectIds = dimMap.get(subjectDim.getId());
        // No qualifying subject means no query and an empty list.
        if (EmptyUtil.isEmpty(subjectIds)) {
            return new ArrayList<>(0);
        }
        mainDimMap.put(CffDimensionEnum.ORG.getNumber(),
                getOrgWithSubIds(analyseReportQueryDTO, system));
        mainDimMap.put(CffDimensionEnum.CURRENCY.getNumber(),
                this.getCurrencyIds(analyseReportQueryDTO, system));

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
            // SETLTMENT and COMPANY join the main filter under the enum number, CUSTOM goes to the
            // custom filter by dimension id, and other kinds add no filter.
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

        // The date range is computed after the filters; a missing point period still ends with an
        // empty list.
        DateRange dateRange = getPredictPointPeriodDateRange(analyseReportQueryDTO, system);
        if (dateRange == null) {
            return new ArrayList<>(0);
        }

        PredictDataQueryDTO queryDTO = new PredictDataQueryDTO();
        queryDTO.setSystemId(analyseReportQueryDTO.getSystemId());
        queryDTO.setPredictModelId(analyseReportQueryDTO.getPredictModelId());
        queryDTO.setMainDimMap(mainDimMap);
        queryDTO.setCustomDimMap(customMap);
        queryDTO.setStartDate(dateRange.getStart());
        queryDTO.setEndDate(dateRange.getEnd());
        // The local queryDTO here is the PredictDataQueryDTO sent to the repository, while
        // analyseReportQueryDTO is the incoming chart query.
        Map<String, List<PredictData>> predictDataMap = ForecastDetailRepository.loadAllPredictDataByParamAndDataType(queryDTO,
                system, analyseReportQueryDTO, beginPeriodIds, stockIds);

        if (EmptyUtil.isEmpty(predictDataMap)) {
            return new ArrayList<>(0);
        }
        // 主维度信息
        String mainDim = metricDTO.getMainDim();
        Set<String> mainDimSet = Arrays.stream(mainDim.split(",")).collect(Collectors.toSet());
        Set<Long> mainDimIdSet = system.getMainDimList().stream()
                .filter(i -> mainDimSet.contains(i.getNumber())).map(Dimension::getId)
                .collect(Collectors.toSet());

        // Grouping uses the predicate that is true for dimension ids outside the metric's main
        // dimensions, as in getAnalyseDimensionGroupDataListByDimensionScope.
        return this.buildDimensionGroupByPredictData(
                analyseReportQueryDTO, exchangeRate, predictDataMap, dimId -> !mainDimIdSet.contains(dimId), system);
    }

}
