/*
 * Supplies the shared logic behind decision-chart data services for cash-flow forecasting.
 * transferData turns the columns from getCols and the rows from getDataSet into a chart JSON grid;
 * subclasses supply both. The other methods are helpers that subclasses combine. They read the
 * serialized query DTO and preview flags from the parameter map, load and check the fund plan
 * system, prediction model and large-board scheme, and build per-currency exchange rates. They
 * also load prediction and opening-amount data, expand subject formulas into nested expressions,
 * and regroup prediction amounts by dimension after currency and unit conversion. The class keeps
 * no instance state, so its helpers can be called in any order.
 */
package kd.tmc.cff.report.chart;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseDimensionGroupDataDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.CashSettingRepository;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataQueryServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.business.utils.FormulaUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FormulaSymbolEnum;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractDecisionDataService implements DecisionDataService{
    /**
     * The logger is the only field and it is static; nothing else is shared between calls, and the
     * two expression-expansion methods use it only to report hitting their iteration cap.
     */
    private static final Log logger = LogFactory.getLog(AbstractDecisionDataService.class);
    /**
     * The default returns an empty immutable map, so transferData writes an empty diagramParamMap
     * unless a subclass overrides this.
     */
    @Override
    public Map<String, Object> buildDiagramParamMap(Map<String, Object> paramMap) {
        return Collections.emptyMap();
    }

    /**
     * Each column descriptor is read as [field name, header label]. Row 0 of "rows" holds the
     * labels and each later row holds one data-set row's values in column order. For example, cols
     * [["amt","Amount"],["org","Org"]] gives a first row ["Amount","Org"], then rows such as
     * [120.5, 9].
     */
    @Override
    public JSONObject transferData(Map<String, Object> paramMap) {

        JSONObject designData = new JSONObject();
        List<Object[]> cols = getCols(paramMap);
        designData.put("dataindex", cols);
        List<Object[]> data = new LinkedList<>();
        int colSize = cols.size();
        // The header row takes index 1 of every descriptor, so each descriptor must have at least
        // two elements.
        Object[] row = new Object[colSize];
        for (int i = 0; i < colSize; i++) {
            row[i] = cols.get(i)[1];
        }
        data.add(row);

        // try-with-resources closes the DataSet after iteration, including when reading a row
        // throws.
        try (DataSet dataSet = getDataSet(paramMap)) {
            for (Row rs : dataSet) {
                Object[] rowData = new Object[colSize];
                for (int index = 0; index < colSize; index++) {
                    Object[] column = cols.get(index);
                    String field = (String) column[0];
                    // Values are fetched by the field name at index 0, so the names returned by
                    // getCols must match the field names of the DataSet.
                    rowData[index] = rs.get(field);
                }
                data.add(rowData);
            }
        }
        designData.put("rows", data);
        designData.put("diagramParamMap", buildDiagramParamMap(paramMap));
        return designData;
    }

    /**
     * fieldNames and dataTypes are paired by position to form the row meta. Every Object[] in
     * values must follow that same order and length. className is passed to Algo.create to name
     * the algo context.
     */
    public DataSet createRow(String className, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> values) {

        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, values);
        return Algo.create(className).createDataSet(new Input[]{inputs});

    }


    /**
     * The "queryDTO" entry is turned into a string with toString before deserializing. A missing
     * entry fails the first assert, and a result that deserializes to null fails the second, both
     * with the same localized message.
     */
    public AnalyseReportQueryDTO getAnalyseReportQueryDTO(Map<String, Object> paramMap){

        Object queryObj = paramMap.get("queryDTO");
        CffAssertUtil.isNotNull(queryObj, ResManager.loadKDString("查询参数为空。","AbstractDecisionDataService_0", "tmc-cff-report", new Object[0]));
        AnalyseReportQueryDTO queryDTO = CffSerializeUtil.deserialize(queryObj.toString(), AnalyseReportQueryDTO.class);
        CffAssertUtil.isNotNull(queryDTO, ResManager.loadKDString("查询参数为空。","AbstractDecisionDataService_0", "tmc-cff-report", new Object[0]));
        return queryDTO;
    }

    /**
     * This is true only when "preview" is absent or mapped to null. An explicit true or false both
     * make it false.
     */
    public boolean isTdaView(Map<String, Object> paramMap){
        return Objects.isNull(paramMap.get("preview"));
    }

    /**
     * A missing key counts as preview, so with no "preview" entry both isTdaView and isPreview
     * return true. A present non-Boolean value fails the cast, and a present null value throws
     * NullPointerException when unboxed.
     */
    public boolean isPreview(Map<String, Object> paramMap){
        return (boolean) paramMap.getOrDefault("preview", true);
    }

    /**
     * A missing "gptOpen" key means false; a present value must be a Boolean.
     */
    public boolean isGPTSessionView(Map<String, Object> paramMap){
        return (boolean) paramMap.getOrDefault("gptOpen", false);
    }

    /**
     * The assert turns a system id with no loaded system into a localized "select a system first"
     * failure, so callers can use the result without a null check.
     */
    public FundPlanSystem validateSystem(Long systemId){
        FundPlanSystem system = BodySystemRepository.loadSystem(systemId);
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请先选择体系。", "BaseBizMetricQingDataService_1", "tmc-cff-report"));
        return system;
    }

    /**
     * This fails with a localized message when no prediction model loads for the id.
     */
    public PredictionModelDTO validateModel(Long modelId){
        PredictionModelDTO modelDTO = PredictionModelRepository.loadModel(modelId);
        CffAssertUtil.isNotNull(modelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "BaseBizMetricQingDataService_2", "tmc-cff-report"));
        return modelDTO;
    }


    /**
     * In preview mode, including when "preview" is missing, the scheme id comes straight from
     * "schemeId" and must be a Long or the cast fails. Otherwise it comes from the deserialized
     * query DTO's analyseSchemeId. Both branches assert that the scheme and the loaded board are
     * present.
     */
    public AnalyseTplLargeBoardDTO getTplLargeBoardByDB(Map<String, Object> paramMap){

        if(isPreview(paramMap)){
            Object schemeId = paramMap.get("schemeId");
            CffAssertUtil.isNotNull(schemeId, ResManager.loadKDString("请先配置体系下的预测分析方案。", "AbstractDecisionDataService_1", "tmc-cff-report"));
            AnalyseTplLargeBoardDTO analyseTplLargeBoardDTO = new AnalyseSchemeServiceImpl().loadLargeBoardAnalyseSchemeByNumber((Long) schemeId);
            CffAssertUtil.isNotNull(analyseTplLargeBoardDTO, ResManager.loadKDString("请先配置体系下的预测分析方案。", "AbstractDecisionDataService_1", "tmc-cff-report"));
            return analyseTplLargeBoardDTO;
        }else {
            AnalyseReportQueryDTO analyseReportQueryDTO = getAnalyseReportQueryDTO(paramMap);
            AnalyseTplLargeBoardDTO analyseTplLargeBoardDTO = new AnalyseSchemeServiceImpl().loadLargeBoardAnalyseSchemeByNumber(analyseReportQueryDTO.getAnalyseSchemeId());
            CffAssertUtil.isNotNull(analyseTplLargeBoardDTO, ResManager.loadKDString("请先配置体系下的预测分析方案。", "AbstractDecisionDataService_1", "tmc-cff-report"));
            return analyseTplLargeBoardDTO;
        }

    }

    /**
     * 初始化报表汇率
     */
    public Map<Object, BigDecimal> initExchangeRate(AnalyseReportQueryDTO queryDTO, FundPlanSystem system){
        // The result maps currency member ids to the rate that converts them into the report
        // currency. It always contains the report currency at 1. When no currency members match,
        // or the report currency is not among them, only that single entry is returned.
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        Long exchangeRateTableId = queryDTO.getExrateTable();
        Date exchangeRateDate = queryDTO.getExchangeRateDate();

        // The id list is the report currency plus the requested prediction currencies or, when
        // none are given, every currency member of the system.
        List<Long> currencyIds = collectCurrencyIds(queryDTO, system);

        // 查询币种信息
        QFilter currencyFilter = new QFilter("bodysystem", "=", system.getId())
                .and("dimtype", "=", DimensionType.CURRENCY.getNumber())
                .and("id", "in", currencyIds);

        // This restricts the query to currency-type cff_member rows of this system with the
        // collected ids. sourceid is the underlying currency used for the rate lookup.
        DynamicObjectCollection currencyRanges = QueryServiceHelper.query(
                "cff_member",
                "id,sourceid",
                new QFilter[]{currencyFilter}
        );

        // singletonMap is immutable, so callers must not add to a map returned from the early
        // exits.
        Map<Object, BigDecimal> defaultRateMap = Collections.singletonMap(reportCurrencyId, BigDecimal.ONE);
        if(EmptyUtil.isEmpty(currencyRanges)){
            return defaultRateMap;
        }

        // This takes the report currency's sourceid, falling back to 0L when the report currency
        // member was not among the queried rows.
        Long reportSourceId = currencyRanges.stream()
                .filter(item -> Objects.equals(item.getLong("id"), reportCurrencyId))
                .findFirst()
                .map(item -> item.getLong("sourceid"))
                .orElse(0L);
        if(EmptyUtil.isEmpty(reportSourceId)){
            return defaultRateMap;
        }
        return buildExchangeRateMap(currencyRanges, reportCurrencyId, reportSourceId,
                exchangeRateTableId, exchangeRateDate);
    }

    /**
     * The report currency is always first. Duplicates are possible when it also appears in the
     * prediction list, which only repeats a value inside the "in" filter.
     */
    private List<Long> collectCurrencyIds(AnalyseReportQueryDTO dto, FundPlanSystem system) {
        List<Long> ids = new ArrayList<>();
        ids.add(dto.getReportCurrencyId());
        if(!EmptyUtil.isEmpty(dto.getPredictCurrencyId())){
            ids.addAll(dto.getPredictCurrencyId());
        }else {
            // Unlike getCurrencyIds, this fallback does not filter on isEnable, so disabled
            // currency members still get rates.
            List<Long> systemDefaultCurrencyIds = system.getMainDimensionByDimType(DimensionType.CURRENCY)
                    .getAllDimMemberList(CurrencyMember.class).stream()
                    .map(DimMember::getId).collect(Collectors.toList());

            ids.addAll(systemDefaultCurrencyIds);
        }
        return ids;
    }

    /**
     * The report currency gets 1. Every other member gets the table rate from its sourceid to
     * reportSourceId on rateDate, and members with a null rate are left out. Consumers such as
     * buildDimensionGroupByPredictData fall back to 1 for missing ids. For example, a member 11
     * with rate 7.1 gives {11:7.1, report:1}, and an amount of 100 in member 11 later becomes 710.
     */
    private Map<Object, BigDecimal> buildExchangeRateMap(DynamicObjectCollection currencyRanges,
                                                         Long reportCurrencyId, Long reportSourceId,
                                                         Long rateTableId, Date rateDate) {
        Map<Object, BigDecimal> rateMap = new HashMap<>();
        for (DynamicObject currency : currencyRanges) {
            Long currencyId = currency.getLong("id");
            if(Objects.equals(currencyId, reportCurrencyId)){
                rateMap.put(currencyId, BigDecimal.ONE);
                continue;
            }
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(
                    rateTableId,
                    currency.getLong("sourceid"),
                    reportSourceId,
                    rateDate
            );
            if(rate != null){
                rateMap.put(currencyId, rate);
            }
        }
        // putIfAbsent guarantees the report currency maps to 1 whatever the loop found.
        rateMap.putIfAbsent(reportCurrencyId, BigDecimal.ONE);
        return rateMap;
    }

    /**
     * The query is limited to the system, model, main and custom dimension members and the start
     * and end dates. The source bill is always "cff_inoutcollect".
     */
    public List<PredictData> loadPredictData(AnalyseReportQueryDTO queryDTO,
                                             Map<String, List<Long>> mainDimMap,
                                             Map<Long, List<Long>> customDimMap,
                                             Date startDate, Date endDate){
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(mainDimMap);
        predictDataQueryDTO.setCustomDimMap(customDimMap);
        predictDataQueryDTO.setStartDate(startDate);
        predictDataQueryDTO.setEndDate(endDate);
        predictDataQueryDTO.setSourceBill("cff_inoutcollect");
        return ForecastDetailRepository.loadPredictDataByParam(predictDataQueryDTO);
    }

    /**
     * Opening amounts are filtered by system, model, rule ids and dimension members as of a single
     * effect date rather than a date range.
     */
    public List<OpeningAmountDTO> loadOpeningAmount(AnalyseReportQueryDTO queryDTO,
                                                    List<Long> ruleIds,
                                                    Map<String, List<Long>> tplMainDimMap,
                                                    Map<Long, List<Long>> customMap, Date effectDate){

        OpeningAmountQueryDTO amountQueryDTO = new OpeningAmountQueryDTO();
        amountQueryDTO.setSystemId(queryDTO.getSystemId());
        amountQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        amountQueryDTO.setRuleIds(ruleIds);
        amountQueryDTO.setMainDimMap(tplMainDimMap);
        amountQueryDTO.setCustomDimMap(customMap);
        amountQueryDTO.setEffectDate(effectDate);
        return new OpeningAmountDataQueryServiceImpl().loadOpeningAmountDataByParam(amountQueryDTO);
    }

    /**
     * This delegates directly to FormulaUtils. variableMap supplies the values for the variables
     * in the expression.
     */
    public Object executeByFormulaEngine(String express, Map<String, Object> variableMap){
        return FormulaUtils.executeByFormulaEngine(express, variableMap);
    }

    /**
     * Placeholders in express are "[key]" entries of sourceDimensionInfoBeanMap. For each bean
     * whose subject has a prediction item, "[key]" is replaced by a parenthesized sub-expression.
     * Every child reference gets a new key F<n> mapped to a copy of the bean with the subject
     * swapped, and those new maps are pushed so they are expanded in turn. allDimensionInfoBeanMap
     * is filled as a side effect with every visited bean that has a subject.
     */
    public String fillMultiDimAndReturnUpdateExpress(Map<String, DimensionInfoBean> allDimensionInfoBeanMap,
                                               Map<String, DimensionInfoBean> sourceDimensionInfoBeanMap,
                                               Map<Long, PredictionModelDTO.PredictionItem> formulaMap, Long subjectDimId,
                                               String express) {

        // One counter spans the whole call, so the generated keys F1000, F1001, … are unique
        // within it. For example, key K for a summary subject with children 7 and 8 turns "[K]"
        // into "([F1000]+[F1001])". F1000 then maps to a copy with subject 7 and F1001 to a copy
        // with subject 8.
        int index = 1000;
        String expressUpdated = express;
        if(EmptyUtil.isEmpty(sourceDimensionInfoBeanMap)){
            return expressUpdated;
        }

        // The cap counts stack pops, not beans. It bounds the loop when a subject's formula leads
        // back to itself; once it is reached, the remaining maps stay unexpanded.
        final int maxIterations = 10_000;
        int iterations = 0;

        // 构造FormulaSymbol符号与枚举的映射
        Map<String, FormulaSymbolEnum> symbolMap = Arrays.stream(FormulaSymbolEnum.values()).collect(Collectors.toMap(
                FormulaSymbolEnum::getSymbol, v -> v, (a, b) -> a));
        // The size is only a capacity hint; the stack starts with the caller's map as the single
        // entry.
        Deque<Map<String, DimensionInfoBean>> stack = new ArrayDeque<>(sourceDimensionInfoBeanMap.size());
        stack.push(sourceDimensionInfoBeanMap);

        while (!stack.isEmpty() && iterations < maxIterations) {
            iterations++;

            Map<String, DimensionInfoBean> currentMap = stack.pop();
            for (Map.Entry<String, DimensionInfoBean> sourceBean : currentMap.entrySet()) {
                DimensionInfoBean bean = sourceBean.getValue();
                // Beans with no member for the subject dimension are skipped and are not recorded
                // in allDimensionInfoBeanMap.
                Object subjectId = bean.getMemberByDimensionId(subjectDimId);
                if (EmptyUtil.isEmpty(subjectId)) {
                    continue;
                }
                // The bean is recorded before the formula lookup, so leaf subjects with no
                // prediction item are still collected.
                allDimensionInfoBeanMap.put(sourceBean.getKey(), sourceBean.getValue());
                // 拿到该科目本身存储的公式
                PredictionModelDTO.PredictionItem predictionItem = formulaMap.get(subjectId);
                if (EmptyUtil.isEmpty(predictionItem)) {
                    continue;
                }
                // These defaults mean that an input type other than summary or formula adds no
                // children and leaves the builder empty.
                Map<String, DimensionInfoBean> subDimensionMap = Collections.emptyMap();
                StringBuilder stringBuilder = new StringBuilder();

                // 处理求和项
                if (predictionItem.getPredictionInputType() == PredictionInputTypeEnum.SUMMARY_ITEM) {
                    List<PredictionModelDTO.PredictionItem> childrenItem = predictionItem.getChildrenItem();
                    if (EmptyUtil.isEmpty(childrenItem)) {
                        continue;
                    }
                    List<Long> subSubjects = childrenItem.stream().map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(subSubjects)) {
                        continue;
                    }
                    subDimensionMap = new HashMap<>(subSubjects.size());
                    stringBuilder = new StringBuilder("(");
                    for (Long subSubject : subSubjects) {
                        // Each child gets its own copy, so changing the subject member never
                        // alters the parent bean or its siblings.
                        DimensionInfoBean copy = bean.copy();
                        copy.replaceValueIfContains(subjectDimId, subSubject);
                        String indexProp = "F" + index;
                        subDimensionMap.put(indexProp, copy);
                        stringBuilder.append("[").append(indexProp).append("]").append("+");
                        index++;
                    }
                    // This drops the trailing "+" left by the loop, turning "([F1000]+[F1001]+"
                    // into "([F1000]+[F1001]".
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    stringBuilder.append(")");
                }
                // 处理公式项 a ~ b + c - d 等
                else if (predictionItem.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                    if (EmptyUtil.isEmpty(predictionItem.getInputModel())) {
                        continue;
                    }
                    String inputModel = predictionItem.getInputModel();
                    // inputModel is parsed into a formula DTO; an empty model or a null instance
                    // skips this subject and leaves its placeholder as it is.
                    InputModelSubjectFormulaDTO instance = InputModelSubjectFormulaDTO.getInstance(inputModel);
                    if (EmptyUtil.isEmpty(instance)) {
                        continue;
                    }
                    // 公式拆分
                    FormulaUtils.ExpressionParser.ParseResult parseResult = FormulaUtils.parseExpress(instance.getExpression());
                    if (parseResult == null){
                        continue;
                    }
                    Queue<String> parsedQueue = parseResult.getParsedQueue();
                    if (EmptyUtil.isEmpty(parsedQueue)) {
                        continue;
                    }
                    subDimensionMap = new HashMap<>(parsedQueue.size());
                    stringBuilder = new StringBuilder("(");
                    for (String token : parsedQueue) {
                        // 运算符直接拼接
                        FormulaSymbolEnum formulaSymbolEnum = symbolMap.get(token);
                        if (EmptyUtil.isNoEmpty(formulaSymbolEnum)) {
                            stringBuilder.append(token);
                        } else {
                            if (NumberUtils.isNumber(token)) {
                                stringBuilder.append(token);
                            }else if(token.contains("[") && token.contains("]")){
                                String replaceStr = token.replace("[","")
                                        .replace("]","");
                                // A bracketed token whose inner text is not numeric is skipped
                                // without adding a placeholder.
                                if (!NumberUtils.isNumber(replaceStr)) {
                                    continue;
                                }
                                Long memberId = Long.valueOf(replaceStr);
                                DimensionInfoBean copy = bean.copy();
                                copy.replaceValueIfContains(subjectDimId, memberId);
                                String indexProp = "F" + index;
                                subDimensionMap.put(indexProp, copy);
                                stringBuilder.append("[").append(indexProp).append("]");
                                index++;
                            }
                        }
                    }
                    stringBuilder.append(")");
                }
                if (EmptyUtil.isNoEmpty(stringBuilder)) {
                    // The key is matched as plain text, so every occurrence of "[key]" in the
                    // current expression is replaced.
                    expressUpdated = expressUpdated.replace("[" + sourceBean.getKey() + "]", stringBuilder.toString());
                }
                if (!subDimensionMap.isEmpty()) {
                    // Pushing the children makes the traversal depth-first: the group pushed last
                    // is the next one popped.
                    stack.push(subDimensionMap);
                }
            }
        }

        // 检查是否达到最大迭代次数
        if (iterations >= maxIterations) {
            // The expression is still returned as expanded so far after the warning.
            logger.warn("fillMultiDimAndReturnUpdateExpress方法达到最大迭代次数限制，可能存在循环引用未正确处理");
        }
        return expressUpdated;
    }

    /**
     * 填充所有科目并返回更新后的表达式
     * @param allSubjectIds 填充后最新的所有科目id
     * @param subjectIds 填充前的科目id
     * @param formulaMap 科目公式map
     * @param express 表达式
     * @return 修改后的公式
     */
    public String fillAllSubjectsAndReturnUpdateExpress(List<Long> allSubjectIds,
                                                            List<Long> subjectIds,
                                                            Map<Long, PredictionModelDTO.PredictionItem> formulaMap,
                                                            String express) {
        // This works like fillMultiDimAndReturnUpdateExpress but keys placeholders by raw subject
        // ids. For example, with 1 a summary of 2 and 3, "[1]*2" becomes "([2]+[3])*2" and
        // allSubjectIds gains 1, 2 and 3. Child placeholders stay in "[id]" form, so the next pop
        // replaces them in the same expression.
        String expressUpdated = express;
        if (EmptyUtil.isEmpty(subjectIds)) {
            return  expressUpdated;
        }
        // 构造FormulaSymbol符号与枚举的映射
        Map<String, FormulaSymbolEnum> symbolMap = Arrays.stream(FormulaSymbolEnum.values()).collect(Collectors.toMap(
                FormulaSymbolEnum::getSymbol, v -> v, (a, b) -> a));
        // 使用双端队列栈代替递归，防止栈溢出
        Deque<List<Long>> stack = new ArrayDeque<>();
        stack.push(subjectIds);
        final int maxIterations = 10_000;
        int iterations = 0;
        while (!stack.isEmpty() && iterations < maxIterations) {
            iterations++;
            List<Long> currentIds = stack.pop();
            for (Long subjectId : currentIds) {
                // Every popped id is added before its formula is checked, so leaves are included.
                // A subject reached through several parents is added once per visit.
                allSubjectIds.add(subjectId);
                PredictionModelDTO.PredictionItem predictionItem = formulaMap.get(subjectId);
                if (EmptyUtil.isEmpty(predictionItem)) {
                    continue;
                }
                StringBuilder sb = new StringBuilder("(");
                List<Long> subSubjects = null;
                // 处理求和项
                if (predictionItem.getPredictionInputType() == PredictionInputTypeEnum.SUMMARY_ITEM) {
                    List<PredictionModelDTO.PredictionItem> childrenItem = predictionItem.getChildrenItem();
                    if (EmptyUtil.isEmpty(childrenItem)) {
                        continue;
                    }
                    subSubjects = childrenItem.stream().map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(subSubjects)) {
                        continue;
                    }
                    for (Long subSubject : subSubjects) {
                        sb.append("[").append(subSubject).append("]").append("+");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
                // 处理公式项 a ~ b + c - d 等
                else if (predictionItem.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                    if (EmptyUtil.isEmpty(predictionItem.getInputModel())) {
                        continue;
                    }
                    String inputModel = predictionItem.getInputModel();
                    InputModelSubjectFormulaDTO instance = InputModelSubjectFormulaDTO.getInstance(inputModel);
                    if (EmptyUtil.isEmpty(instance)) {
                        continue;
                    }
                    // 公式拆分
                    FormulaUtils.ExpressionParser.ParseResult parseResult = FormulaUtils.parseExpress(instance.getExpression());
                    if (parseResult == null){
                        continue;
                    }
                    Queue<String> parsedQueue = parseResult.getParsedQueue();
                    if (EmptyUtil.isEmpty(parsedQueue)) {
                        continue;
                    }
                    // The list is sized for the worst case of every token being a subject; only
                    // bracketed numeric tokens are added to it.
                    subSubjects = new ArrayList<>(parsedQueue.size());
                    for (String token : parsedQueue) {
                        // 运算符直接拼接
                        FormulaSymbolEnum formulaSymbolEnum = symbolMap.get(token);
                        if (EmptyUtil.isNoEmpty(formulaSymbolEnum)) {
                            sb.append(token);
                        } else {
                            if (NumberUtils.isNumber(token)) {
                                sb.append(token);
                            }else if(token.contains("[") && token.contains("]")){
                                String replaceStr = token.replace("[","")
                                        .replace("]","");
                                if (!NumberUtils.isNumber(replaceStr)) {
                                    continue;
                                }
                                Long memberId = Long.valueOf(replaceStr);
                                subSubjects.add(memberId);
                                // The id is written back unchanged, so the child is expanded later
                                // by its own "[id]" replacement.
                                sb.append("[").append(memberId).append("]");
                            }
                        }
                    }
                } else {
                    continue;
                }
                sb.append(")");
                if (EmptyUtil.isNoEmpty(sb)) {
                    // The subject id is placed in the regex as plain digits; only the opening
                    // bracket needs escaping.
                    expressUpdated = expressUpdated.replaceAll("\\[" + subjectId + "]", sb.toString());
                }
                if (!EmptyUtil.isEmpty(subSubjects)) {
                    // Only non-empty child lists are pushed, so leaf subjects end their branch.
                    stack.push(subSubjects);
                }
            }
        }
        // 检查是否达到最大迭代次数
        if (iterations >= maxIterations) {
            logger.warn("fillAllSubjectsAndReturnUpdateExpress方法达到最大迭代次数限制，可能存在循环引用未正确处理");
        }
        return expressUpdated;
    }


    /**
     * 获取计算点对应的期间成员
     * @param queryDTO 查询参数
     * @param periodDim 期间维度
     * @return 期间维度成员
     */
    public PeriodMember getPredictPointPeriodMember(AnalyseReportQueryDTO queryDTO,
                                                    Dimension periodDim){
        // When the begin period ends on or after the current date it is returned as is. Otherwise
        // the children of every period member that share its period type and type id are searched,
        // and the first one whose range contains the current date is returned. For example, with a
        // January begin period and a current date of 10 March in monthly periods, the March member
        // is returned. The result is null when no candidate matches.
        Date currentDate = queryDTO.getCurrentDate();
        Long beginPeriodId = queryDTO.getBeginPeriodId();
        PeriodMember beginPeriodMem = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);
        // 起始期间是否已早于当前日期
        boolean isHistory = beginPeriodMem.getEndDate().before(currentDate);
        PeriodMember pointMember = null;
        if (isHistory) {
            List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
            PeriodType periodType = beginPeriodMem.getPeriodType();
            Long periodTypeId = beginPeriodMem.getPeriodTypeId();
            List<PeriodMember> reportPeriodMemList = new ArrayList<>(periodList.size());
            for (PeriodMember periodMember : periodList) {
                // MONTH_WEEK periods also gather YEAR_WEEK children with the same type id, so a
                // week can match under either scheme. List order decides which candidate findFirst
                // returns.
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
                if (PeriodType.MONTH_WEEK == periodType) {
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
                }
            }
            if (EmptyUtil.isNoEmpty(reportPeriodMemList)) {
                Optional<PeriodMember> periodMember = reportPeriodMemList.stream()
                        .filter(i -> DateRangeUtils.inRange(i.getStartDate(), i.getEndDate(), currentDate)).findFirst();
                if (periodMember.isPresent()) {
                    pointMember = periodMember.get();
                }
            }
        } else {
            pointMember = beginPeriodMem;
        }
        return pointMember;
    }

    /**
     * A non-empty prediction currency list is returned as given. Otherwise only enabled currency
     * members of the system are used.
     */
    public List<Long> getCurrencyIds(AnalyseReportQueryDTO queryDTO,
                                       FundPlanSystem system){
        List<Long> currencyMemberIdList = queryDTO.getPredictCurrencyId();
        if (EmptyUtil.isEmpty(currencyMemberIdList)) {
            currencyMemberIdList = system.getMainDimensionByDimType(DimensionType.CURRENCY)
                    .getAllDimMemberList(CurrencyMember.class).stream().filter(DimMember::isEnable)
                    .map(DimMember::getId).collect(Collectors.toList());
        }
        return currencyMemberIdList;
    }

    /**
     * The result holds the enabled members from getAllChildMember of the prediction org, with the
     * org itself appended last when it is enabled. The assert fails when the org id has no member
     * in the org dimension.
     */
    public  List<Long> getOrgWithSubIds(AnalyseReportQueryDTO queryDTO,
                                                 FundPlanSystem system){
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        DimMember dimMemberById = orgDim.getDimMemberById(queryDTO.getPredictOrgId());
        CffAssertUtil.isNotNull(dimMemberById, "dimMemberById is null");
        List<Long> orgIds = dimMemberById.getAllChildMember().stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId).collect(Collectors.toList());
        if(dimMemberById.isEnable()){
            orgIds.add(dimMemberById.getId());
        }
        return orgIds;
    }

    /**
     * 通过维度信息构建返回结果
     * @param allDimensionInfoBeanMap 维度信息
     * @param subjectIds 科目id set
     * @param subjectDim 科目维度
     */
    public Map<Long, Set<Long>> getDimMapByDimensionInfo(Map<String, DimensionInfoBean> allDimensionInfoBeanMap,
                                                          Set<Long> subjectIds,
                                                         Dimension subjectDim) {
        // Only beans whose subject is in subjectIds contribute. For each of their dimensions, the
        // non-empty member is added to a set keyed by dimension id, and the subject dimension is
        // included too. For example, beans {subject 5, org 9} and {subject 5, org 10} with
        // subjectIds {5} give {subjectDim:{5}, orgDim:{9,10}}.
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        for (DimensionInfoBean dimensionInfoBean : allDimensionInfoBeanMap.values()) {
            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (!EmptyUtil.isEmpty(subjectId) && subjectIds.contains(subjectId)) {
                List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
                if (EmptyUtil.isEmpty(dimensionIdList)) {
                    continue;
                }
                for (Long dimId : dimensionIdList) {
                    // Members are cast to Long, so this only suits dimensions whose members are
                    // Long ids.
                    Long memberId = (Long) dimensionInfoBean.getMemberByDimensionId(dimId);
                    if (EmptyUtil.isEmpty(memberId)) {
                        continue;
                    }
                    Set<Long> ids = dimMap.computeIfAbsent(dimId, k ->  new HashSet<>(16));
                    ids.add(memberId);
                }
            }
        }
        return dimMap;
    }

    /**
     * 根据资金预测方案 + 组织id获取现金管理设置
     * @param queryDTO 预测参数
     * @return 现金管理设置
     */
    public CashSettingDefineEntryDTO getCashSettingByOrgId(AnalyseReportQueryDTO queryDTO){
        // Without a cash setting id, without a loaded setting, or without an entry for the
        // prediction org, the result is a default entry for that org with ceiling and floor both
        // zero. Otherwise it is the first entry whose org member equals the prediction org.
        CashSettingDefineEntryDTO defaultCashSetting = new CashSettingDefineEntryDTO();
        defaultCashSetting.setOrgMember(queryDTO.getPredictOrgId());
        defaultCashSetting.setCapitalCeiling(BigDecimal.ZERO);
        defaultCashSetting.setCapitalFloor(BigDecimal.ZERO);
        if (EmptyUtil.isEmpty(queryDTO.getCashSettingId())){
            return defaultCashSetting;
        }
        CashSettingDTO cashSettingById = CashSettingRepository.getCashSettingById(queryDTO.getCashSettingId());
        if (EmptyUtil.isEmpty(cashSettingById) || EmptyUtil.isEmpty(cashSettingById.getCashSettingEntries())) {
            return defaultCashSetting;
        }
        CashSettingDefineEntryDTO entryDTO = defaultCashSetting;
        for (CashSettingDefineEntryDTO cashSettingEntry : cashSettingById.getCashSettingEntries()) {
            if (Objects.equals(cashSettingEntry.getOrgMember(), queryDTO.getPredictOrgId())) {
                entryDTO = cashSettingEntry;
                break;
            }
        }
        return entryDTO;
    }

    /**
     * 根据预测数据聚合维度数据组
     * @param queryDTO 查询参数
     * @param exchangeRate 汇率
     * @param predictDataMap 预测数据
     * @param dimIdFilter 过滤维度
     * @param system 体系
     */
    protected List<AnalyseDimensionGroupDataDTO> buildDimensionGroupByPredictData(AnalyseReportQueryDTO queryDTO,
                                                                                  Map<Object, BigDecimal> exchangeRate,
                                                                                  Map<String, List<PredictData>> predictDataMap,
                                                                                  Predicate<Long> dimIdFilter,
                                                                                  FundPlanSystem system){
        // This produces one group per predictDataMap key, in the map's iteration order. Records
        // are filtered, converted to the report currency and then to the chosen amount unit, and
        // merged into the group by their dimension bean. The PredictData objects are changed in
        // place, so running this twice on the same list converts the amounts twice.
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Set<Long> predictPeriodScope = new HashSet<>(queryDTO.getPredictPeriodScope());
        TreeMap<Date, PeriodMember> timeMap = new TreeMap<>();
        // Period members in the prediction scope are indexed by end date, so the filter below can
        // find the end of the next scoped period.
        periodDim.getAllDimMemberList()
                .stream().filter(i -> predictPeriodScope.contains(i.getId()))
                .forEach(i -> {
                    // The replaced value is ignored, so two members with the same end date leave
                    // only the last one in the map.
                    timeMap.put(((PeriodMember) i).getEndDate()
                            , (PeriodMember) i);
                });

        // A null id list becomes an empty set, in which case every business record that has source
        // ids is filtered out below.
        Set<Long> predictDataIdSet = new HashSet<>(queryDTO.getPredictDataIds() == null ? Collections.emptyList() : queryDTO.getPredictDataIds());
        // An unknown or null unit falls back to ONE, which leaves the amounts unscaled.
        AmountUnitEnum amountUnitEnum = AmountUnitEnum.get(queryDTO.getAmountUnit()) == null
                ? AmountUnitEnum.ONE : AmountUnitEnum.get(queryDTO.getAmountUnit());
        List<AnalyseDimensionGroupDataDTO> result = new ArrayList<>(2);
        for (Map.Entry<String, List<PredictData>> predictDataEntry : predictDataMap.entrySet()) {
            AnalyseDimensionGroupDataDTO groupDataDTO = new AnalyseDimensionGroupDataDTO();
            groupDataDTO.setDataType(predictDataEntry.getKey());
            for (PredictData predictData : predictDataEntry.getValue()) {
                // 拿到当前组里面的维度
                List<Long> dimIds = predictData.getDimensionList().stream().map(Dimension::getId).collect(Collectors.toList());
                List<Object> dimensionValueList = predictData.getDimensionValueList();
                // 不在范围内的数据是需要过滤的
                if (EmptyUtil.equals(predictDataEntry.getKey(), "fbd_predict_biz_data")) {
                    int periodDimIndex = dimIds.indexOf(periodDim.getId());
                    if (periodDimIndex != -1){
                        Object periodDate = dimensionValueList.get(periodDimIndex);
                        // 下一期间结束日早于当前日期的数据跳过
                        Date date = timeMap.higherKey((Date) periodDate);
                        if (EmptyUtil.isNoEmpty(date) && date.before(queryDTO.getCurrentDate())){
                            continue;
                        }
                    }
                    List<Long> sourceIdList = predictData.getSourceIdList();
                    // 如果只要有真实交易的数据在范围内，就不过滤
                    if (EmptyUtil.isNoEmpty(sourceIdList)){
                        // A record is kept when at least one of its source ids was selected;
                        // records with no source ids are never dropped here.
                        boolean noneMatch = sourceIdList.stream().noneMatch(predictDataIdSet::contains);
                        if (noneMatch) {
                            continue;
                        }
                    }
                }
                // Records without a currency dimension or currency value keep their amount. A
                // currency missing from the rate map is treated as rate 1.
                int currencyIndex = dimIds.indexOf(currencyDim.getId());
                if (currencyIndex != -1 ){
                    Object currencyIdObj = dimensionValueList.get(currencyIndex);
                    if (EmptyUtil.isNoEmpty(currencyIdObj)){
                        Long originalCurrencyId = (Long) currencyIdObj;
                        BigDecimal convertedValue = CommonUtils.getValueIfNull(predictData.getPredictAmt())
                                .multiply(exchangeRate.getOrDefault(originalCurrencyId, BigDecimal.ONE));
                        predictData.setPredictAmt(convertedValue);
                    }
                }
                // 金额单位换算
                BigDecimal convertByUnit = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, predictData.getPredictAmt());
                predictData.setPredictAmt(convertByUnit);
                // 构建当前金额的维度信息(需要过滤锁定的filter)
                DimensionInfoBean dimensionInfoBean = buildDimensionInfoBeanByFilter(dimIds, dimensionValueList,
                        dimIdFilter);
                groupDataDTO.putAndMergeData(dimensionInfoBean, predictData.getPredictAmt());
            }
            // Each group is added even if every one of its records was skipped.
            result.add(groupDataDTO);
        }
        return result;
    }

    /**
     * Ids and values are paired by index, so dimensionValueList must be at least as long as
     * dimIds. A dimension is kept only when the predicate returns false.
     */
    public DimensionInfoBean buildDimensionInfoBeanByFilter(List<Long> dimIds, List<Object> dimensionValueList,
                                                            Predicate<Long> dimIdFilter){
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        for (int i = 0; i < dimIds.size(); i++) {
            Long dimId = dimIds.get(i);
            if (!dimIdFilter.test(dimId)) {
                dimensionInfoBean.addDimensionInfo(dimId, dimensionValueList.get(i));
            }
        }
        return dimensionInfoBean;
    }

}
