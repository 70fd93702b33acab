package kd.tmc.cff.business.repository;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存量资金余额仓库(cff_stockbalance)：org 为组织成员id，currency 为源币别id，balance 为余额
 */
public class StockBalanceRepository {

    /**
     * 加载查询组织(含启用的下级组织)的余额行
     */
    public static DynamicObject[] loadStockBalanceByParam(AnalyseReportQueryDTO queryDTO) {
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        if (system == null) {
            return new DynamicObject[0];
        }
        DimMember orgMember = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(queryDTO.getPredictOrgId());
        if (orgMember == null) {
            return new DynamicObject[0];
        }
        List<Long> orgIds = orgMember.getAllChildMember().stream().filter(DimMember::isEnable)
                .map(DimMember::getId).collect(Collectors.toList());
        if (orgMember.isEnable()) {
            orgIds.add(orgMember.getId());
        }
        return BusinessDataServiceHelper.load("cff_stockbalance", "id,org,currency,balance",
                new QFilter[]{new QFilter("org", "in", orgIds)});
    }

    /**
     * 查询涉及(未指定时为全部)的已启用币别成员对应的源币别id
     */
    public static List<Long> getEnabledCurrencyIds(AnalyseReportQueryDTO queryDTO, FundPlanSystem system) {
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
        if (EmptyUtil.isEmpty(express)) {
            return true;
        }
        String condition = express;
        Map<String, Object> variableMap = new HashMap<>(8);
        for (String variable : FormulaEngine.extractVariables(express)) {
            String field = variable.substring(1, variable.length() - 1);
            Object value = row.get(field);
            if (value instanceof Number) {
                value = new BigDecimal(value.toString());
            }
            variableMap.put(field, value);
            condition = condition.replace(variable, field);
        }
        return Boolean.TRUE.equals(FormulaEngine.execute(condition, variableMap));
    }
}
