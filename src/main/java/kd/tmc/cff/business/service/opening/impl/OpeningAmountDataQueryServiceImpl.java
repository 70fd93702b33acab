/*
 * Queries opening amounts from cff_openingamount as of an effective date. The database filter
 * combines the model and main-dimension filters from ForecastDetailRepository, optionally narrowed
 * by rule ids and effect date. Custom-dimension members are checked per row in memory with
 * matchCustomMembers. For each combination of org, currency, subject and the three custom members,
 * only the row with the latest effect date is kept and mapped to an OpeningAmountDTO.
 */
package kd.tmc.cff.business.service.opening.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初金额(cff_openingamount)查询服务
 */
public class OpeningAmountDataQueryServiceImpl {

    /**
     * Every field read from the rows below must be listed here.
     */
    private static final String FIELDS = "id,org,currency,subject,custom1,custom2,custom3,rule,effectdate,amount";

    /**
     * 按体系、模型、规则、维度成员查询截至生效日的期初金额：同一维度组合取生效日不晚于该日的最近一条
     */
    public List<OpeningAmountDTO> loadOpeningAmountDataByParam(OpeningAmountQueryDTO queryDTO) {
        QFilter filter = ForecastDetailRepository.andMainDimFilter(
                ForecastDetailRepository.modelFilter(queryDTO.getSystemId(), queryDTO.getPredictModelId()),
                queryDTO.getMainDimMap());
        // An empty rule list means all rules; a null effect date means no upper bound, so the
        // latest row overall wins.
        if (EmptyUtil.isNoEmpty(queryDTO.getRuleIds())) {
            filter = filter.and("rule", "in", queryDTO.getRuleIds());
        }
        if (queryDTO.getEffectDate() != null) {
            filter = filter.and("effectdate", "<=", queryDTO.getEffectDate());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("cff_openingamount", FIELDS, new QFilter[]{filter});
        Map<List<Long>, DynamicObject> latestMap = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (!ForecastDetailRepository.matchCustomMembers(row, queryDTO.getCustomDimMap())) {
                continue;
            }
            // Rule is not part of the key, so rows from different rules with the same dimensions
            // compete and only one survives.
            List<Long> key = Arrays.asList(row.getLong("org"), row.getLong("currency"), row.getLong("subject"),
                    row.getLong("custom1"), row.getLong("custom2"), row.getLong("custom3"));
            DynamicObject latest = latestMap.get(key);
            // A row with a later effect date replaces the kept one; on equal dates the row loaded
            // first stays.
            if (latest == null || latest.getDate("effectdate").before(row.getDate("effectdate"))) {
                latestMap.put(key, row);
            }
        }
        // The LinkedHashMap gives results in the order each dimension key was first seen.
        List<OpeningAmountDTO> result = new ArrayList<>(latestMap.size());
        for (DynamicObject row : latestMap.values()) {
            OpeningAmountDTO amountDTO = new OpeningAmountDTO();
            amountDTO.setId(row.getLong("id"));
            amountDTO.setOrgId(row.getLong("org"));
            amountDTO.setCurrencyMemId(row.getLong("currency"));
            amountDTO.setSubjectId(row.getLong("subject"));
            amountDTO.setCustomMember1(row.getLong("custom1"));
            amountDTO.setCustomMember2(row.getLong("custom2"));
            amountDTO.setCustomMember3(row.getLong("custom3"));
            amountDTO.setEffectDate(row.getDate("effectdate"));
            amountDTO.setPredictionAmount(row.getBigDecimal("amount"));
            result.add(amountDTO);
        }
        return result;
    }
}
