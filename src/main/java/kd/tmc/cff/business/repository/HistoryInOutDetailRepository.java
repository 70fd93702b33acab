/*
 * Loads actual receipt and payment rows from cff_historyinout whose business date lies within the
 * given bounds. Rows are filtered by system, optional model and main-dimension members through
 * ForecastDetailRepository's shared filter builders. Each row is then shaped into
 * HistoryDetailData carrying four dimensions in a fixed order. HistoryQueryParam is a fluent
 * holder for these conditions. Callers create it with newInstance and chain setters, because each
 * setter returns the instance.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.property.ForecastDetailProp;

/**
 * 历史(实际)收支明细仓库(cff_historyinout)
 */
public class HistoryInOutDetailRepository {

    /**
     * 加载业务日期在起止日期内的实际收支明细；明细带组织、币别、科目维度，期间维度的值为业务日期
     */
    public static List<HistoryDetailData> loadHistoryDataByParam(HistoryQueryParam param) {
        List<HistoryDetailData> result = new ArrayList<>();
        FundPlanSystem system = BodySystemRepository.loadSystem(param.getSystemId());
        if (system == null) {
            return result;
        }
        // Reuses the forecast filters, which skip the period key. The period is instead limited
        // here by bizdate with inclusive bounds. A null bound leaves that side open.
        QFilter filter = ForecastDetailRepository.andMainDimFilter(
                ForecastDetailRepository.modelFilter(param.getSystemId(), param.getPredictModelId()), param.getMainDimMap());
        if (param.getBeginDate() != null) {
            filter = filter.and("bizdate", ">=", param.getBeginDate());
        }
        if (param.getEndDate() != null) {
            filter = filter.and("bizdate", "<=", param.getEndDate());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("cff_historyinout", "id,org,currency,subject,bizdate,amount",
                new QFilter[]{filter});
        // Fixes the order of every row's lists: org, currency, subject, period. Unlike
        // toPredictData, zero values are kept, so each row carries exactly four entries.
        DimensionType[] dimTypes = {DimensionType.ORG, DimensionType.CURRENCY, DimensionType.SUBJECTS, DimensionType.PERIOD};
        for (DynamicObject row : rows) {
            HistoryDetailData detailData = new HistoryDetailData();
            List<Long> dimensionIds = new ArrayList<>(dimTypes.length);
            List<Object> values = new ArrayList<>(dimTypes.length);
            for (DimensionType dimType : dimTypes) {
                Dimension dimension = system.getMainDimensionByDimType(dimType);
                dimensionIds.add(dimension.getId());
                // The period value is the business date, not a period member id. Callers must map
                // dates to periods themselves.
                values.add(dimType == DimensionType.PERIOD ? row.getDate("bizdate")
                        : (Object) row.getLong(ForecastDetailProp.HEAD_MAPPING_MAP.get(dimType.getNumber())));
            }
            detailData.setId(row.getLong("id"));
            detailData.setDimensionIdList(dimensionIds);
            detailData.setDimensionValueList(values);
            detailData.setAmount(row.getBigDecimal("amount"));
            result.add(detailData);
        }
        return result;
    }

    /**
     * 历史明细查询参数
     */
    public static class HistoryQueryParam {

        /**
         * The system whose dimensions shape the rows. When it cannot be loaded, an empty list is
         * returned.
         */
        private Long systemId;

        /**
         * When null, rows of every model in the system are included.
         */
        private Long predictModelId;

        /**
         * Dimension code to member ids. When null, no member condition is added.
         */
        private Map<String, List<Long>> mainDimMap;

        /**
         * Inclusive lower bound on bizdate; null means unbounded.
         */
        private Date beginDate;

        /**
         * Inclusive upper bound on bizdate; null means unbounded.
         */
        private Date endDate;

        public static HistoryQueryParam newInstance() {
            return new HistoryQueryParam();
        }

        public Long getSystemId() {
            return systemId;
        }

        public HistoryQueryParam setSystemId(Long systemId) {
            this.systemId = systemId;
            return this;
        }

        public Long getPredictModelId() {
            return predictModelId;
        }

        public HistoryQueryParam setPredictModelId(Long predictModelId) {
            this.predictModelId = predictModelId;
            return this;
        }

        public Map<String, List<Long>> getMainDimMap() {
            return mainDimMap;
        }

        public HistoryQueryParam setMainDimMap(Map<String, List<Long>> mainDimMap) {
            this.mainDimMap = mainDimMap;
            return this;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public HistoryQueryParam setBeginDate(Date beginDate) {
            this.beginDate = beginDate;
            return this;
        }

        public Date getEndDate() {
            return endDate;
        }

        public HistoryQueryParam setEndDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }
    }
}
