/*
 * Builds the two-column dataset (type, amount) behind a stock funds chart. getDataSet either
 * returns fixed sample rows for preview or runs a fixed pipeline. That pipeline loads stock
 * balances for the query, groups them by index item through the filter expressions of the scheme's
 * chart series, and converts each balance to the report currency and then to the chosen amount
 * unit. It then sums each group and emits rows in descending amount order. Both conversion steps
 * change the balance DTOs in place, so each must run exactly once and in this order.
 */
package kd.tmc.cff.report.chart;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.balance.StockBalanceDTO;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.StockBalanceRepository;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class StockFundsQingDataServiceImpl extends AbstractDecisionDataService {

    private static final Log logger = LogFactory.getLog(StockFundsQingDataServiceImpl.class);

    @Override
    public List<Object[]> getCols(Map<String, Object> paramMap) {
        // 返回数据集字段
        logger.info("StockFundsQingDataServiceImpl getCols， number:{}", paramMap.get("analysetplnumber"));
        List<Object[]> fields = new LinkedList<>();
        // Column names and types here must stay in step with the names and DataTypes passed to
        // createRow in getPreViewData and convertDataSet: "type" is a string label and "amount" is
        // a number.
        fields.add(new Object[]{"type", ResManager.loadKDString("品种", "StockFundsQingDataPlugin_1", "tmc-cff-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("金额", "StockFundsQingDataPlugin_2", "tmc-cff-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    public DataSet getDataSet(Map<String, Object> paramMap) {
        // Preview mode skips every query and returns the constant sample rows below.
        if (isPreview(paramMap)) {
            return getPreViewData();
        }
        return loadStockBalance(paramMap);
    }

    private DataSet getPreViewData() {
        logger.info("进入预览场景，返回模拟数据");
        List<Object[]> values = new ArrayList<>(8);
        values.add(new Object[]{IndexItemEnum.CURRENT_DEPOSIT.getName(), 456.08});
        values.add(new Object[]{IndexItemEnum.FINANCE_DEPOSIT.getName(), 297.95});
        values.add(new Object[]{IndexItemEnum.INVENTORY_NOTES.getName(), 77.24});
        values.add(new Object[]{IndexItemEnum.OTHER_FUNDS.getName(), 190.23});
        return createRow("StockBalanceDataSet", new String[]{"type", "amount"},
                new DataType[]{DataType.StringType, DataType.BigDecimalType}, values);
    }

    private DataSet loadStockBalance(Map<String, Object> paramMap) {
        logger.info("开始加载存量资金余额数据");
        AnalyseReportQueryDTO reportQueryParam = getAnalyseReportQueryDTO(paramMap);
        DynamicObject[] stockBalanceArr = StockBalanceRepository.loadStockBalanceByParam(reportQueryParam);
        // The primary keys are collected only to log which records the query returned.
        List<Object> queryDataIdList = Arrays.stream(stockBalanceArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        logger.info("查询到的数据ID集合：{}", CffSerializeUtil.serializeJson(queryDataIdList));
        Map<String, List<StockBalanceDTO>> stockBalanceMap = matchAndGroupIndexData(stockBalanceArr, reportQueryParam.getAnalyseSchemeId());
        // Currency conversion runs before unit scaling, and both overwrite each DTO's balance.
        calculateExchangeRate(stockBalanceMap, reportQueryParam);
        convertUnit(stockBalanceMap, reportQueryParam.getAmountUnit());
        return convertDataSet(stockBalanceMap);
    }

    /**
     * 获取币别的汇率值
     *
     * @param queryDTO 参数
     * @return key:币别id value:汇率值
     */
    private Map<Object, BigDecimal> getExchangeRateMap(AnalyseReportQueryDTO queryDTO) {
        // The rate map is keyed by currency source id for each enabled currency; the report
        // currency's own id is also mapped to 1.
        FundPlanSystem system = validateSystem(queryDTO.getSystemId());
        //结果集, key:源币别 value:汇率值
        Map<Object, BigDecimal> rateMap = new HashMap<>();
        List<Long> enabledCurrencyIds = StockBalanceRepository.getEnabledCurrencyIds(queryDTO, system);
        List<CurrencyMember> currencyMembers = system.getMainDimensionByDimType(DimensionType.CURRENCY)
                .getAllDimMemberList(CurrencyMember.class).stream()
                .filter(DimMember::isEnable)
                .collect(Collectors.toList());
        // If two members share an id, the first one wins, so toMap never throws on duplicates.
        Map<Long, CurrencyMember> currencyMemberMap = currencyMembers.stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        Long exchangeRateTableId = queryDTO.getExrateTable();
        Date exchangeRateDate = queryDTO.getExchangeRateDate();

        CurrencyMember reportCurrency = currencyMemberMap.get(reportCurrencyId);
        // If the report currency is not an enabled member of the system's currency dimension, only
        // the identity entry is returned, so every balance later keeps its original amount.
        if (EmptyUtil.isEmpty(reportCurrency)) {
            rateMap.putIfAbsent(reportCurrencyId, BigDecimal.ONE);
            return rateMap;
        }

        Long reportCurrencySourceId = reportCurrency.getSourceId();
        // For example, with enabled sources [A, B] where B is the report currency's source, B maps
        // to 1 and A maps to the table rate from A to B on the rate date.
        for (Long currencySourceId : enabledCurrencyIds) {
            if (Objects.equals(currencySourceId, reportCurrencySourceId)) {
                rateMap.put(currencySourceId, BigDecimal.ONE);
                continue;
            }
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, currencySourceId, reportCurrencySourceId, exchangeRateDate);
            // A missing rate leaves no entry, so calculateExchangeRate falls back to a rate of 1
            // for that currency.
            if (rate != null) {
                rateMap.put(currencySourceId, rate);
            }
        }

        rateMap.putIfAbsent(reportCurrencyId, BigDecimal.ONE);
        return rateMap;
    }

    private Map<String, List<StockBalanceDTO>> matchAndGroupIndexData(DynamicObject[] stockBalanceArr, Long analyseSchemeId) {
        Map<String, List<StockBalanceDTO>> dataMap = new HashMap<>();
        DynamicObject analyseScheme = TmcDataServiceHelper.loadSingleFromCache(analyseSchemeId, "cff_analyse_scheme");

        DynamicObjectCollection chartEntry = analyseScheme.getDynamicObjectCollection("chart_entry");
        // Only the first chart component in the scheme whose use type passes isExistFundsDis
        // drives the grouping; if none exists, the map stays empty and the dataset has no rows.
        Optional<DynamicObject> optional = chartEntry.stream().map(v -> v.getDynamicObject("chart_component")).filter(EmptyUtil::isNoEmpty).filter(v -> UseTypeEnum.isExistFundsDis(v.getString("usetype"))).findFirst();
        if (optional.isPresent()) {
            DynamicObject chartComponent = BusinessDataServiceHelper.loadSingleFromCache("cff_chart_components", new QFilter[]{new QFilter("id", "=", optional.get().getPkValue())});
            DynamicObjectCollection seriesValueEntry = chartComponent.getDynamicObjectCollection("seriesvalueentry");
            for (DynamicObject seriesValue : seriesValueEntry) {
                // Each series entry holds a JSON filter expression in datasetting_tag. A balance
                // record that matches several series is counted in each of them.
                ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(seriesValue.getString("datasetting_tag"), ChartSeriesEntryDimInfoDTO.class);
                List<DynamicObject> matchData = Arrays.stream(stockBalanceArr).filter(v -> StockBalanceRepository.isMatchCondition(dimInfoDTO.getExpress(), v)).collect(Collectors.toList());
                // A series with no matches still gets an empty list, so it produces a row with
                // amount 0. If two series share the same index item, the later one replaces the
                // earlier.
                dataMap.put(seriesValue.getString("indexitems"), EmptyUtil.isNoEmpty(matchData) ? StockBalanceDTO.batchConvert(matchData) : new ArrayList<>());
            }
        }
        return dataMap;
    }

    private void calculateExchangeRate(Map<String, List<StockBalanceDTO>> stockBalanceMap, AnalyseReportQueryDTO queryDTO) {
        if (EmptyUtil.isEmpty(stockBalanceMap)) {
            return;
        }
        Map<Object, BigDecimal> exchangeRateMap = getExchangeRateMap(queryDTO);
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        // Without a report currency, balances are left in their own currencies.
        if (EmptyUtil.isEmpty(reportCurrencyId)) {
            return;
        }

        for (List<StockBalanceDTO> stockBalanceList : stockBalanceMap.values()) {
            for (StockBalanceDTO stockBalance : stockBalanceList) {
                Long currency = stockBalance.getCurrency();
                // Balances whose currency has no rate keep their amount; otherwise a balance of
                // 100 with rate 0.14 becomes 14.
                BigDecimal rate = exchangeRateMap.getOrDefault(currency, BigDecimal.ONE);
                stockBalance.setBalance(stockBalance.getBalance().multiply(rate));
            }
        }
    }

    private void convertUnit(Map<String, List<StockBalanceDTO>> stockBalanceMap, String amountUnit) {
        if (EmptyUtil.isEmpty(stockBalanceMap)) {
            return;
        }
        AmountUnitEnum amountUnitEnum = AmountUnitEnum.get(amountUnit);
        for (List<StockBalanceDTO> stockBalanceList : stockBalanceMap.values()) {
            for (StockBalanceDTO stockBalance : stockBalanceList) {
                // Each balance is scaled from the base unit (ONE) to the requested unit, after
                // currency conversion.
                BigDecimal convertValue = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, stockBalance.getBalance());
                stockBalance.setBalance(convertValue);
            }
        }
    }

    private DataSet convertDataSet(Map<String, List<StockBalanceDTO>> stockBalanceMap) {
        // 按指标项汇总余额，并按金额降序排列
        Map<String, BigDecimal> valueMap = stockBalanceMap.entrySet().stream().map(entry -> {
                    // A null list or null balance counts as zero, so balances [10, null, 5] sum to
                    // 15.
                    BigDecimal sum = Optional.ofNullable(entry.getValue()).orElseGet(Collections::emptyList).stream().map(dto -> dto.getBalance() != null ? dto.getBalance() : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
                    return new AbstractMap.SimpleEntry<>(entry.getKey(), sum);
                }).sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> oldVal, LinkedHashMap::new));

        // Each key is an index item number, replaced by its display name for the "type" column.
        List<Object[]> values = valueMap.entrySet().stream().map(entry -> new Object[]{IndexItemEnum.getEnum(entry.getKey()).getName(), entry.getValue()}).collect(Collectors.toList());
        return createRow("StockBalanceDataSet", new String[]{"type", "amount"},
                new DataType[]{DataType.StringType, DataType.BigDecimalType}, values);
    }
}
