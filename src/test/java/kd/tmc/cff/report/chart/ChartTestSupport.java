/*
 * Base class for the chart tests. Before each test it loads the entity store from
 * example/fixture.json. Tests read example/params.json into a map, adjust its queryDTO object or
 * fixture rows, then call a service's transferData. They read the returned rows without the first
 * one and compare amounts by numeric value.
 */
package kd.tmc.cff.report.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

/**
 * Fills the host's store from the example fixture and calls services as the host does.
 */
abstract class ChartTestSupport {

    @BeforeEach
    void loadFixture() {
        EntityStore.load(Paths.get("example/fixture.json"));
    }

    /** The parameters of example/params.json: real figures for its query. */
    static Map<String, Object> params() throws IOException {
        // Every call parses the file again, so each test gets its own map and its own queryDTO
        // JSONObject to put into.
        return new HashMap<>(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/params.json")),
                StandardCharsets.UTF_8)));
    }

    static JSONObject query(Map<String, Object> params) {
        return (JSONObject) params.get("queryDTO");
    }

    static DynamicObject row(String entity, long id) {
        // Returns the row with the matching id from the named entity and throws
        // IllegalArgumentException when the id is not present, so a wrong fixture id fails loudly.
        return EntityStore.rows(entity).stream().filter(r -> r.getLong("id") == id).findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

    @SuppressWarnings("unchecked")
    static List<Object[]> rows(DecisionDataService service, Map<String, Object> params) {
        List<Object[]> rows = (List<Object[]>) service.transferData(params).get("rows");
        // Drops row 0 so that index 0 is the first data row; assertBalances in the period test
        // skips row 0 in the same way.
        return rows.subList(1, rows.size());
    }

    /** The value of a one-row metric card. */
    static Object metric(DecisionDataService service, Map<String, Object> params) {
        // Column 0 holds the card's name and column 1 its amount, as the custom metric tests read
        // them.
        return rows(service, params).get(0)[1];
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "0.359" equals 0.3590 and "6550" equals 6550.00, which
        // BigDecimal.equals would reject. The actual value is parsed from its toString.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())),
                () -> "expected " + expected + " but was " + actual);
    }
}
