/*
 * Defines the seven columns of a report dataset, each pairing a column key with a localizable
 * caption. PERIOD is the only text column and the six flow amounts are numeric BigDecimal columns.
 * Callers take the key from getValue and the caption from getName().loadKDString(), and declare
 * the column with getQingFieldType and getDataType, so those two type methods must stay in step.
 */
package kd.tmc.cff.common.enums;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 收支分析轻分析报表列
 */
public enum ForecastQingReportColEnum {

    PERIOD("period", new MultiLangText("期间", "ForecastQingReportColEnum_0")),
    INFLOW_EXCEPT_VALUE("inflowexcept", new MultiLangText("预计流入", "ForecastQingReportColEnum_1")),
    INFLOW_ACT_VALUE("inflowact", new MultiLangText("实际流入", "ForecastQingReportColEnum_2")),
    OUTFLOW_EXCEPT_VALUE("outflowexcept", new MultiLangText("预计流出", "ForecastQingReportColEnum_3")),
    OUTFLOW_ACT_VALUE("outflowact", new MultiLangText("实际流出", "ForecastQingReportColEnum_4")),
    NET_INFLOW_EXCEPT_VALUE("netinflowexcept", new MultiLangText("预计净流入", "ForecastQingReportColEnum_5")),
    NET_INFLOW_ACT_VALUE("netinflowact", new MultiLangText("实际净流入", "ForecastQingReportColEnum_6"));

    private final String value;
    private final MultiLangText name;

    ForecastQingReportColEnum(String value, MultiLangText name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 列名（多语言文本，loadKDString()取当前语言文本）
     */
    public MultiLangText getName() {
        return name;
    }

    /**
     * 轻分析字段类型：期间为文本，其余为数值
     */
    public int getQingFieldType() {
        // The test is by identity against PERIOD. Any new constant therefore becomes a numeric
        // column unless this method and getDataType both change.
        return this == PERIOD ? QingFieldType.String.toNumber() : QingFieldType.Number.toNumber();
    }

    /**
     * 数据集列类型：期间为字符串，其余为金额
     */
    public DataType getDataType() {
        return this == PERIOD ? DataType.StringType : DataType.BigDecimalType;
    }

    /**
     * 多语言文本：原文与资源id
     */
    public static class MultiLangText {

        private final String text;
        private final String resId;

        public MultiLangText(String text, String resId) {
            this.text = text;
            this.resId = resId;
        }

        /**
         * Resolves the caption through ResManager on every call, using the same project key as the
         * other enums rather than a stored string.
         */
        public String loadKDString() {
            return ResManager.loadKDString(text, resId, "tmc-cff-common");
        }
    }
}
