/*
 * Loads stock balance rows from cff_stockbalance for an analysis query, and tests chart series
 * conditions against those rows. loadStockBalanceByParam works out which orgs to include from the
 * system's org dimension and which currencies through getEnabledCurrencyIds. It then loads the
 * field list that getSelectFields builds from the scheme's fund-distribution series.
 * isMatchCondition later evaluates those same series expressions on a loaded row. Every bracketed
 * field a condition reads must therefore be among the loaded fields, and getSelectFields ensures
 * this by extracting the same variables with the same FormulaEngine call.
 */
package kd.tmc.cff.business.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存量资金余额仓库(cff_stockbalance)：org 为组织成员id，currency 为源币别id，balance 为余额
 */
public class StockBalanceRepository {

    /**
     * 加载查询组织(含启用的下级组织)在查询币别下的余额行，带方案中存量资金分布系列条件所引用的字段
     */
    public static DynamicObject[] loadStockBalanceByParam(AnalyseReportQueryDTO queryDTO) {
        // An unknown system or org member yields an empty array rather than null, so callers can
        // iterate the result without a check.
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        if (system == null) {
            return new DynamicObject[0];
        }
        DimMember orgMember = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(queryDTO.getPredictOrgId());
        if (orgMember == null) {
            return new DynamicObject[0];
        }
        // Only enabled members under the query org are kept. The query org itself is added only if
        // it is enabled, so a disabled parent still brings in its enabled children; for example,
        // disabled org 1 with enabled children 2 and 3 gives [2, 3].
        List<Long> orgIds = orgMember.getAllChildMember().stream().filter(DimMember::isEnable)
                .map(DimMember::getId).collect(Collectors.toList());
        if (orgMember.isEnable()) {
            orgIds.add(orgMember.getId());
        }
        // Currency is filtered by the source currency ids from getEnabledCurrencyIds, not by
        // currency member ids, because the balance rows store source currency ids.
        QFilter filter = new QFilter("org", "in", orgIds).and("currency", "in", getEnabledCurrencyIds(queryDTO, system));
        return BusinessDataServiceHelper.load("cff_stockbalance", getSelectFields(queryDTO.getAnalyseSchemeId()),
                new QFilter[]{filter});
    }

    /**
     * 余额行的取数字段：id、org、currency、balance，及方案中存量资金分布各系列条件里的[字段]
     */
    private static String getSelectFields(Long analyseSchemeId) {
        // The LinkedHashSet keeps the four base fields first and drops duplicates when several
        // conditions name the same field.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "org", "currency", "balance"));
        DynamicObject scheme = TmcDataServiceHelper.loadSingleFromCache(analyseSchemeId, "cff_analyse_scheme");
        for (DynamicObject chartEntry : scheme.getDynamicObjectCollection("chart_entry")) {
            DynamicObject component = chartEntry.getDynamicObject("chart_component");
            // Only components whose use type passes isExistFundsDis add fields. Such a component
            // is then reloaded by primary key so that its seriesvalueentry collection can be read.
            if (component == null || !UseTypeEnum.isExistFundsDis(component.getString("usetype"))) {
                continue;
            }
            component = TmcDataServiceHelper.loadSingleFromCache(component.getPkValue(), "cff_chart_components");
            for (DynamicObject seriesValue : component.getDynamicObjectCollection("seriesvalueentry")) {
                ChartSeriesEntryDimInfoDTO dimInfoDTO = CffSerializeUtil.deserializeJson(
                        seriesValue.getString("datasetting_tag"), ChartSeriesEntryDimInfoDTO.class);
                for (String variable : FormulaEngine.extractVariables(dimInfoDTO.getExpress())) {
                    // Each extracted variable loses its first and last character, so "[accttype]"
                    // is added as "accttype".
                    fields.add(variable.substring(1, variable.length() - 1));
                }
            }
        }
        // The result is comma-joined, for example "id,org,currency,balance,accttype".
        return String.join(",", fields);
    }

    /**
     * 查询涉及(未指定时为全部)的已启用币别成员对应的源币别id
     */
    public static List<Long> getEnabledCurrencyIds(AnalyseReportQueryDTO queryDTO, FundPlanSystem system) {
        // A null or empty predict currency list means every enabled currency member. distinct() is
        // needed because several members can map to the same source id.
        List<Long> predictCurrencyIds = queryDTO.getPredictCurrencyId();
        return system.getMainDimensionByDimType(DimensionType.CURRENCY).getAllDimMemberList(CurrencyMember.class)
                .stream()
                .filter(DimMember::isEnable)
                .filter(i -> EmptyUtil.isEmpty(predictCurrencyIds) || predictCurrencyIds.contains(i.getId()))
                .map(CurrencyMember::getSourceId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 系列条件是否命中余额行：条件中的[字段]取该行字段值，经公式引擎求值；无条件时全部命中
     */
    public static boolean isMatchCondition(String express, DynamicObject row) {
        // A null or empty expression matches every row.
        if (EmptyUtil.isEmpty(express)) {
            return true;
        }
        String condition = express;
        Map<String, Object> variableMap = new HashMap<>(8);
        // Each "[field]" is replaced by the bare field name, and the row's value is bound under
        // that name. Numbers become BigDecimal through toString, so integer and decimal fields
        // compare in one type; for example, "[balance]>100" with balance 250 runs as "balance>100"
        // with balance=250.
        for (String variable : FormulaEngine.extractVariables(express)) {
            String field = variable.substring(1, variable.length() - 1);
            Object value = row.get(field);
            if (value instanceof Number) {
                value = new BigDecimal(value.toString());
            }
            variableMap.put(field, value);
            condition = condition.replace(variable, field);
        }
        // Only a Boolean TRUE result is a match; null or any non-boolean result counts as no
        // match.
        return Boolean.TRUE.equals(FormulaEngine.execute(condition, variableMap));
    }
}
