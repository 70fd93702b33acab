package kd.tmc.cff.report.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 驾驶舱数据服务
 *
 */
public interface DecisionDataService {

    /**
     * 根据参数构建组装可视化面板参数
     */
    Map<String, Object> buildDiagramParamMap(Map<String, Object> params);


    /**
     * 获取列数据
     * @return List<Object[]>  返回数据
     */
    List<Object[]> getCols(Map<String, Object> params);


    /**
     * 获取数据集
     * @return DataSet 数据集
     */
    DataSet getDataSet(Map<String, Object> params);

    /**
     * 处理decisionData 变成需要的格式
     * @return JSONObject json对象
     */
    JSONObject transferData(Map<String, Object> params);


}
