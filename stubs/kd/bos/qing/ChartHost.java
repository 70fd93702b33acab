// Stand-in of the host platform (kd.bos): the host that calls a chart service and shows its JSON.
package kd.bos.qing;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.servicehelper.EntityStore;
import kd.tmc.cff.report.chart.DecisionDataService;

/**
 * 图表宿主：参数为 服务类（kd.tmc.cff.report.chart 下的简单类名或全类名）、数据 JSON 文件、参数 JSON 文件；
 * 装载数据，调用服务的 transferData，把结果 JSON 输出到标准输出。出错时信息写到标准错误，退出码 1。
 */
public class ChartHost {

    private static final String SERVICE_PACKAGE = "kd.tmc.cff.report.chart.";

    public static void main(String[] args) {
        if (args == null || args.length != 3) {
            System.err.println("usage: ChartHost <service class> <fixture.json> <params.json>");
            System.exit(1);
        }
        try {
            EntityStore.load(Paths.get(args[1]));
            Map<String, Object> params = readParams(args[2]);
            String className = args[0].contains(".") ? args[0] : SERVICE_PACKAGE + args[0];
            DecisionDataService service = Class.forName(className).asSubclass(DecisionDataService.class)
                    .getDeclaredConstructor().newInstance();
            JSONObject result = service.transferData(params);
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteBigDecimalAsPlain));
        } catch (Exception e) {
            Throwable error = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            String message = error.getMessage() == null ? error.toString() : error.getMessage();
            if (error instanceof ClassNotFoundException) {
                message = "service class not found: " + message;
            }
            System.err.println("ChartHost: " + message);
            System.exit(1);
        }
    }

    /**
     * 参数：JSON 对象值（如 queryDTO）以其 JSON 文本传递，整数为 Long，其余原样。
     */
    private static Map<String, Object> readParams(String file) throws IOException {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Map<String, Object> params = new LinkedHashMap<>();
        if (json == null) {
            return params;
        }
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).toJSONString();
            } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof BigInteger) {
                value = ((Number) value).longValue();
            } else if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
                value = ((BigDecimal) value).longValueExact();
            }
            params.put(entry.getKey(), value);
        }
        return params;
    }
}
