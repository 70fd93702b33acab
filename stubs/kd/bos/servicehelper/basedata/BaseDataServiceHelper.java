// Stand-in of the host platform (kd.bos): exchange rates from entity "bd_exrate" in the EntityStore.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

/**
 * 基础资料服务。
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * 汇率：同币别为 1；否则取 bd_exrate 中 (exratetable, orgcur=from, cur=to) 生效日不晚于 date 的最新一行的 excval，
     * 汇率表为 null 时不限汇率表；无则 null。
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        if (Objects.equals(fromCurrencyId, toCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("orgcur", "=", fromCurrencyId).and("cur", "=", toCurrencyId);
        if (exRateTableId != null) {
            filter.and("exratetable", "=", exRateTableId);
        }
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject latest = null;
        for (DynamicObject row : EntityStore.select("bd_exrate", new QFilter[]{filter})) {
            Date effectDate = row.getDate("effectdate");
            if (latest == null || effectDate != null
                    && (latest.getDate("effectdate") == null || effectDate.after(latest.getDate("effectdate")))) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
