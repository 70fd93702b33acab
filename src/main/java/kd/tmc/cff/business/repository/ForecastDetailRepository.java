/*
 * Reads forecast amounts from summary details, business data or a prediction record, and converts
 * each row into PredictData with index-aligned dimension and value lists. Database filters come
 * from modelFilter plus andMainDimFilter. Custom-dimension conditions are checked in memory by
 * matchCustomMembers. Period limits use either the period members fully inside the date range
 * (getPeriodStartsInRange) or the business date. When the analysis query targets a prediction
 * record, its entry rows replace the summary details, and loadRecordData splits them into stock
 * in/out and opening lists. toPredictData relies on a member-id-to-dimension map built per call to
 * place custom-field members.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.property.ForecastDetailProp;

/**
 * 预测明细仓库：收支预测汇总(cff_inoutcollect)、业务预测数据(fbd_predict_biz_data)与预测记录(cff_predictrecord)
 */
public class ForecastDetailRepository {

    /**
     * Each of these columns may hold a member of any custom dimension. The owning dimension is
     * found through the member-to-dimension map.
     */
    private static final String[] CUSTOM_FIELDS = {"custom1", "custom2", "custom3"};

    /**
     * Shared by the summary detail and business data loads. The business data load appends bizdate
     * and sourceentry.
     */
    private static final String DETAIL_FIELDS = "id,org,currency,subject,period,settlement,company,"
            + "custom1,custom2,custom3,amount";

    /**
     * 按查询条件加载指定来源单(sourceBill)的预测明细
     */
    public static List<PredictData> loadPredictDataByParam(PredictDataQueryDTO predictQuery) {
        FundPlanSystem system = BodySystemRepository.loadSystem(predictQuery.getSystemId());
        // The system is needed to map row columns onto dimensions, so without it there is nothing
        // to build.
        if (system == null) {
            return new ArrayList<>(0);
        }
        return loadDetailData(predictQuery.getSourceBill(), predictQuery, system);
    }

    /**
     * 按数据类型加载预测数据：cff_inoutcollect 为期间成员上的预测明细，fbd_predict_biz_data 为业务数据，
     * 其期间值为业务日期并带源单id；业务数据的选中与期间过滤由调用方按分析查询参数处理。
     * 查询参数指向预测记录时，cff_inoutcollect 下为记录中满足条件的数据，不取业务数据
     */
    public static Map<String, List<PredictData>> loadPredictDataByParamAndDataType(PredictDataQueryDTO predictQuery,
                                                                                   AnalyseReportQueryDTO queryDTO) {
        Map<String, List<PredictData>> result = new HashMap<>(2);
        FundPlanSystem system = BodySystemRepository.loadSystem(predictQuery.getSystemId());
        if (system == null) {
            return result;
        }
        DynamicObject record = loadPredictRecord(queryDTO);
        // With a record, only the cff_inoutcollect key is filled and business data is never
        // queried.
        if (record != null) {
            List<Long> subjectIds = predictQuery.getMainDimMap().get(CffDimensionEnum.SUBJECT.getNumber());
            // Passing the queried subjects as stock ids and an empty opening set makes
            // loadRecordData's subject filter admit only stock subjects. The first-period rule
            // therefore never drops a row here.
            result.put("cff_inoutcollect", loadRecordData(record, predictQuery, system, new HashSet<>(subjectIds),
                    new HashSet<>(0)).get("cff_inoutcollect"));
            return result;
        }
        result.put("cff_inoutcollect", loadDetailData("cff_inoutcollect", predictQuery, system));
        // Business data is limited by bizdate with inclusive bounds rather than by period members.
        // The period key in the main map is skipped by andMainDimFilter.
        QFilter filter = andMainDimFilter(modelFilter(predictQuery.getSystemId(), predictQuery.getPredictModelId()),
                predictQuery.getMainDimMap());
        if (predictQuery.getStartDate() != null) {
            filter = filter.and("bizdate", ">=", predictQuery.getStartDate());
        }
        if (predictQuery.getEndDate() != null) {
            filter = filter.and("bizdate", "<=", predictQuery.getEndDate());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("fbd_predict_biz_data",
                DETAIL_FIELDS + ",bizdate,sourceentry", new QFilter[]{filter});
        // Built once per call and shared by every row conversion.
        Map<Long, Long> memberDimMap = getMemberDimMap(system);
        List<PredictData> bizDataList = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            if (!matchCustomMembers(row, predictQuery.getCustomDimMap())) {
                continue;
            }
            PredictData predictData = toPredictData(row, system, memberDimMap, row.getDate("bizdate"));
            // Each sourceentry line contributes one source id, kept in entry order.
            predictData.setSourceIdList(row.getDynamicObjectCollection("sourceentry").stream()
                    .map(entry -> entry.getLong("sourceid")).collect(Collectors.toList()));
            bizDataList.add(predictData);
        }
        result.put("fbd_predict_biz_data", bizDataList);
        return result;
    }

    /**
     * 加载查询参数所指预测记录中的数据：存量收支科目放在 cff_inoutcollect 下，期初科目放在 cff_openingamount 下；
     * 期初只取日期范围内第一个期间的数据
     */
    public static Map<String, List<PredictData>> loadAllPredictDataByParamAndDataType(PredictDataQueryDTO predictQuery,
                                                                                      FundPlanSystem system,
                                                                                      AnalyseReportQueryDTO queryDTO,
                                                                                      Set<Long> beginPeriodIds,
                                                                                      Set<Long> stockIds) {
        return loadRecordData(loadPredictRecord(queryDTO), predictQuery, system, stockIds, beginPeriodIds);
    }

    private static Map<String, List<PredictData>> loadRecordData(DynamicObject record, PredictDataQueryDTO predictQuery,
                                                                 FundPlanSystem system, Set<Long> stockIds,
                                                                 Set<Long> beginPeriodIds) {
        List<PredictData> stockList = new ArrayList<>();
        List<PredictData> openingList = new ArrayList<>();
        // Both keys are always present, so callers get empty lists rather than nulls when no
        // record exists.
        Map<String, List<PredictData>> result = new HashMap<>(2);
        result.put("cff_inoutcollect", stockList);
        result.put("cff_openingamount", openingList);
        if (record == null) {
            return result;
        }
        // 科目按存量收支与期初两类取数，其余维度按主维度条件过滤
        Set<Long> subjectIds = new HashSet<>(stockIds);
        subjectIds.addAll(beginPeriodIds);
        // Copied so the caller's map is not changed. The subject key is removed because the
        // subject condition is replaced by the union of stock and opening ids.
        Map<String, List<Long>> mainDimMap = new HashMap<>(predictQuery.getMainDimMap());
        mainDimMap.remove(CffDimensionEnum.SUBJECT.getNumber());
        // This filter is never sent to the database. It is evaluated against each entry row in
        // memory via test.
        QFilter filter = andMainDimFilter(new QFilter("subject", "in", subjectIds), mainDimMap);
        Map<Long, Date> periodStartMap = getPeriodStartsInRange(system, predictQuery.getStartDate(), predictQuery.getEndDate());
        // The earliest start among in-range periods. If no period is in range it is null, and
        // every row is then skipped because its period start is null too.
        Date firstStart = periodStartMap.values().stream().min(Date::compareTo).orElse(null);
        Map<Long, Long> memberDimMap = getMemberDimMap(system);
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            Date periodStart = periodStartMap.get(entry.getLong("period"));
            boolean stock = stockIds.contains(entry.getLong("subject"));
            // 期初为范围开始时的余额，只取第一个期间的，不按期间累加
            if (!filter.test(entry) || periodStart == null || !stock && !periodStart.equals(firstStart)
                    || !matchCustomMembers(entry, predictQuery.getCustomDimMap())) {
                continue;
            }
            // Record rows carry the period member id as the period value.
            PredictData predictData = toPredictData(entry, system, memberDimMap, entry.getLong("period"));
            if (stock) {
                stockList.add(predictData);
            } else {
                openingList.add(predictData);
            }
        }
        return result;
    }

    /**
     * 加载查询参数所指的预测记录，非预测记录查询或记录不存在时返回null
     */
    public static DynamicObject loadPredictRecord(AnalyseReportQueryDTO queryDTO) {
        // Non-record queries return before any load or filter is built.
        if (!queryDTO.isPredictionRecord()) {
            return null;
        }
        QFilter filter = modelFilter(queryDTO.getSystemId(), queryDTO.getPredictModelId())
                .and("id", "=", queryDTO.getPredictRecordId());
        return BusinessDataServiceHelper.loadSingleFromCache("cff_predictrecord", new QFilter[]{filter});
    }

    /**
     * 体系与预测模型条件
     */
    public static QFilter modelFilter(Long systemId, Long predictModelId) {
        QFilter filter = new QFilter("bodysystem", "=", systemId);
        // Without a model id, rows of every model in the system match.
        if (predictModelId != null) {
            filter = filter.and("predictmodel", "=", predictModelId);
        }
        return filter;
    }

    /**
     * 追加主维度成员条件(维度编码 -> 成员id)；期间维度按日期范围过滤，不在此处理
     */
    public static QFilter andMainDimFilter(QFilter filter, Map<String, List<Long>> mainDimMap) {
        if (mainDimMap == null) {
            return filter;
        }
        for (Map.Entry<String, List<Long>> entry : mainDimMap.entrySet()) {
            // The period is skipped here because callers restrict it separately: by period ids in
            // loadDetailData, or by bizdate for business and history data.
            if (CffDimensionEnum.PERIOD.getNumber().equals(entry.getKey())) {
                continue;
            }
            // Dimension codes without a mapping are used directly as field names.
            String field = ForecastDetailProp.HEAD_MAPPING_MAP.getOrDefault(entry.getKey(), entry.getKey());
            filter = filter.and(field, "in", entry.getValue());
        }
        return filter;
    }

    /**
     * 自定义维度条件(维度id -> 成员id)：每个维度都须有一个自定义成员字段落在其成员范围内
     */
    public static boolean matchCustomMembers(DynamicObject row, Map<Long, List<Long>> customDimMap) {
        // A null map means no constraint. An empty map also matches, since the loop never runs.
        if (customDimMap == null) {
            return true;
        }
        // Example: {D1:[5], D2:[7]} matches a row with custom1=5 and custom3=7, but fails a row
        // holding only 5. A single field can satisfy two dimensions whose lists overlap.
        for (List<Long> memberIds : customDimMap.values()) {
            boolean match = false;
            for (String field : CUSTOM_FIELDS) {
                match = match || memberIds.contains(row.getLong(field));
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static List<PredictData> loadDetailData(String entity, PredictDataQueryDTO predictQuery, FundPlanSystem system) {
        QFilter filter = andMainDimFilter(modelFilter(predictQuery.getSystemId(), predictQuery.getPredictModelId()),
                predictQuery.getMainDimMap());
        // With both bounds null, no period condition is added and all periods are loaded.
        if (predictQuery.getStartDate() != null || predictQuery.getEndDate() != null) {
            filter = filter.and("period", "in",
                    getPeriodStartsInRange(system, predictQuery.getStartDate(), predictQuery.getEndDate()).keySet());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, DETAIL_FIELDS, new QFilter[]{filter});
        Map<Long, Long> memberDimMap = getMemberDimMap(system);
        List<PredictData> dataList = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            if (matchCustomMembers(row, predictQuery.getCustomDimMap())) {
                dataList.add(toPredictData(row, system, memberDimMap, row.getLong("period")));
            }
        }
        return dataList;
    }

    /**
     * 一行数据转为维度与值并行的预测数据：主维度取映射字段，结算方式/往来单位取同名字段，
     * 自定义维度成员按其所属维度归位
     */
    private static PredictData toPredictData(DynamicObject row, FundPlanSystem system, Map<Long, Long> memberDimMap,
                                             Object periodValue) {
        // Both lists grow together, so index i of the dimension list describes index i of the
        // value list. Dimensions without a value are left out entirely.
        List<Dimension> dimensionList = new ArrayList<>();
        List<Object> valueList = new ArrayList<>();
        for (Dimension dimension : system.getMainDimList()) {
            DimensionType dimType = dimension.getDimType();
            Object value = null;
            if (dimType == DimensionType.PERIOD) {
                // Either a period member id from detail and record rows, or a business date from
                // business data.
                value = periodValue;
            } else if (ForecastDetailProp.HEAD_MAPPING_MAP.containsKey(dimType.getNumber())) {
                value = row.getLong(ForecastDetailProp.HEAD_MAPPING_MAP.get(dimType.getNumber()));
            } else if (dimType == DimensionType.SETTLEMENT || dimType == DimensionType.COMPANY) {
                value = row.getLong(dimType.getNumber());
            } else {
                // Every custom field is checked, so when several fields hold members of this
                // dimension the last one wins.
                for (String field : CUSTOM_FIELDS) {
                    if (dimension.getId().equals(memberDimMap.get(row.getLong(field)))) {
                        value = row.getLong(field);
                    }
                }
            }
            // Zero stands for an empty reference and is dropped. A Date never equals a Long zero,
            // so date periods are always kept.
            if (value != null && !Long.valueOf(0L).equals(value)) {
                dimensionList.add(dimension);
                valueList.add(value);
            }
        }
        PredictData predictData = new PredictData();
        predictData.setId(row.getLong("id"));
        predictData.setDimensionList(dimensionList);
        predictData.setDimensionValueList(valueList);
        predictData.setPredictAmt(row.getBigDecimal("amount"));
        return predictData;
    }

    private static Map<Long, Long> getMemberDimMap(FundPlanSystem system) {
        Map<Long, Long> memberDimMap = new HashMap<>();
        // Covers every member of every main dimension. If an id occurs in two dimensions, the
        // later dimension overwrites the earlier one.
        for (Dimension dimension : system.getMainDimList()) {
            for (DimMember member : dimension.getAllDimMemberList()) {
                memberDimMap.put(member.getId(), dimension.getId());
            }
        }
        return memberDimMap;
    }

    /**
     * 整体落在日期范围内的期间成员(id -> 开始日期)，空边界不限
     */
    private static Map<Long, Date> getPeriodStartsInRange(FundPlanSystem system, Date startDate, Date endDate) {
        // A period must lie wholly inside the range. For 15 Jan to 31 Mar, the 1–31 Jan period
        // fails and February and March pass. A repeated id keeps its first start date.
        return system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> (startDate == null || !i.getStartDate().before(startDate))
                        && (endDate == null || !i.getEndDate().after(endDate)))
                .collect(Collectors.toMap(DimMember::getId, PeriodMember::getStartDate, (a, b) -> a));
    }
}
