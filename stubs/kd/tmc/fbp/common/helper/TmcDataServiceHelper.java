// Stand-in of the foundation module (kd.tmc.fbp): data loading by primary key.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据服务帮助类。
 */
public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    /** 主键为 pk 的完整行，无则 null */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
