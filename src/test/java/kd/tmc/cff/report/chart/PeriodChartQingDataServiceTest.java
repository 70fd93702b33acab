/*
 * Checks the period charts (liquidity gap, positions and revenue) over three monthly periods, and
 * the stock-funds chart grouped by index item. Each test runs a service on the fixture query,
 * sometimes after editing a component row or query parameter. It then compares each period's name
 * and amounts with assertPeriod, or the carried balances with assertBalances. A compressed session
 * payload built with compress and sessionRow exercises replacement of predicted figures.
 */
package kd.tmc.cff.report.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The period charts and the stock-funds chart.
 */
class PeriodChartQingDataServiceTest extends ChartTestSupport {

    @Test
    void liquidityGapGivesMaturitiesAndMismatchPerPeriod() throws Exception {
        // Each ratio works out as (third - second column) / third * 100: March (300 - 200) / 300 =
        // 33.33... and May (250 - 400) / 250 = -60.
        List<Object[]> rows = rows(new LiquidityGapQingDataServiceImpl(), params());
        assertEquals(3, rows.size());
        assertPeriod(rows.get(0), "3月", "200", "300", "33.3333333333");
        // no debt: the ratio is 100
        assertPeriod(rows.get(1), "4月", "0", "0", "100");
        assertPeriod(rows.get(2), "5月", "400", "250", "-60");
    }

    @Test
    void liquidityGapOfAPredictionRecordUsesItsFigures() throws Exception {
        // The first series of component 805 becomes [303]+[305]. Under record 901 March shows only
        // the 99 entered for 305, and its zero second figure gives the ratio 100.
        row("cff_chart_components", 805).getDynamicObjectCollection("seriesvalueentry").get(0)
                .set("datasetting_tag", "{\"express\":\"[303]+[305]\"}");
        Map<String, Object> params = params();
        query(params).put("predictRecordId", 901);
        List<Object[]> rows = rows(new LiquidityGapQingDataServiceImpl(), params);
        // the record has no 303 or 304; 305 is the figure entered in March
        assertPeriod(rows.get(0), "3月", "99", "0", "100");
        assertPeriod(rows.get(2), "5月", "0", "0", "100");
    }

    @Test
    void positionsCarryTheBalanceAndShowTheCashBand() throws Exception {
        Map<String, Object> params = params();
        PositionsFundsQingDataServiceImpl service = new PositionsFundsQingDataServiceImpl();
        // March: 5710 + 1760 + 200 - 800 - 300 = 6570. April then adds 300 and May -350 to the
        // carried balance.
        JSONObject result = service.transferData(params);
        // March: opening 5710 + 1760 + 200 - 800 - 300; later periods add their flows to it
        assertBalances(result, "6570", "6870", "6520");
        // The first series' markArea holds one pair of corner points, spanning y 200 to 5000 from
        // March to May.
        JSONArray band = ((JSONObject) ((JSONArray) ((Map<?, ?>) result.get("diagramParamMap"))
                .get("content.config.charts.series")).get(0)).getJSONObject("markArea").getJSONArray("data").getJSONArray(0);
        assertAmount("200", band.getJSONObject(0).get("yAxis"));
        assertEquals("3月", band.getJSONObject(0).get("xAxis"));
        assertAmount("5000", band.getJSONObject(1).get("yAxis"));
        assertEquals("5月", band.getJSONObject(1).get("xAxis"));
    }

    @Test
    void positionsDoNotCarryAnEndedPeriod() throws Exception {
        Map<String, Object> params = params();
        // Moving currentDate into April ends March, which starts from 6520; the later balances
        // fall by 510 and then 350.
        query(params).put("currentDate", "2026-04-10");
        // March has ended: its business row is left out and April reads the opening amounts again
        assertBalances(new PositionsFundsQingDataServiceImpl().transferData(params), "6520", "6010", "5660");
    }

    @Test
    void positionsOfAPredictionRecordUseItsFigures() throws Exception {
        Map<String, Object> params = params();
        query(params).put("predictRecordId", 901);
        // Record 901 gives 7500 for each of the three periods.
        assertBalances(new PositionsFundsQingDataServiceImpl().transferData(params), "7500", "7500", "7500");
    }

    @Test
    void revenueGivesPredictedAndActualFlowsPerPeriod() throws Exception {
        // Per period the columns read predicted and actual inflow, predicted and actual outflow as
        // negatives, then both nets. For March, 1970 - 1100 = 870 and 600 - 400 = 200.
        List<Object[]> rows = rows(new RevenueQingDataServiceImpl(), params());
        assertEquals(3, rows.size());
        assertPeriod(rows.get(0), "3月", "1970", "600", "-1100", "-400", "870", "200");
        assertPeriod(rows.get(1), "4月", "1200", "0", "-900", "0", "300", "0");
        assertPeriod(rows.get(2), "5月", "420", "0", "-750", "0", "-330", "0");
    }

    @Test
    void modelSessionPayloadReplacesThePredictedFigures() throws Exception {
        Map<String, Object> params = params();
        // gptOpen with a reportData payload lets each entry's replaceValue stand for the predicted
        // figure. March becomes 2000 in and 500 out, a net of 1500, while the actual figures stay.
        params.put("gptOpen", true);
        params.put("reportData", compress("[" + sessionRow(301, 2000) + "," + sessionRow(302, 500) + ","
                + sessionRow(307, 5000) + "]"));
        assertPeriod(rows(new RevenueQingDataServiceImpl(), params).get(0), "3月", "2000", "600", "-500", "-400", "1500", "200");
        // the session gives no figures for April and May
        assertBalances(new PositionsFundsQingDataServiceImpl().transferData(params), "6500", "0", "0");
    }

    @Test
    void stockFundsGroupsBalancesByIndexItemLargestFirst() throws Exception {
        // Two index items carry balances, listed by amount: 3710 first, then 2000.
        List<Object[]> rows = rows(new StockFundsQingDataServiceImpl(), params());
        assertEquals(2, rows.size());
        // current: 3000 + 100 USD * 7.1; the balance of another organisation is left out
        assertPeriod(rows.get(0), "活期存款", "3710");
        assertPeriod(rows.get(1), "定期理财", "2000");
    }

    @Test
    void stockFundsCountOnlyTheSelectedCurrencies() throws Exception {
        Map<String, Object> params = params();
        // Restricting predictCurrencyId to 201 drops the 710 converted from USD: 3710 - 710 =
        // 3000.
        query(params).put("predictCurrencyId", Collections.singletonList(201));
        assertPeriod(rows(new StockFundsQingDataServiceImpl(), params).get(0), "活期存款", "3000");
    }

    /**
     * Compares row[0] with the name and each later column by numeric value, so a row may hold more
     * columns than the amounts given.
     */
    private static void assertPeriod(Object[] row, String name, String... amounts) {
        assertEquals(name, row[0]);
        for (int i = 0; i < amounts.length; i++) {
            assertAmount(amounts[i], row[i + 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static void assertBalances(JSONObject result, String... balances) {
        // Expects one more row than balances and reads column 1 of rows from index 1 on, skipping
        // row 0 as rows() does.
        List<Object[]> rows = (List<Object[]>) result.get("rows");
        assertEquals(balances.length + 1, rows.size());
        for (int i = 0; i < balances.length; i++) {
            assertAmount(balances[i], rows.get(i + 1)[1]);
        }
    }

    private static String sessionRow(long subject, int value) {
        // Builds one session entry on dimensions 11 to 14 with members 101, 201, the given subject
        // and 403, a value of 0 and the replacement amount; only the subject varies.
        return "{\"dataDTO\":{\"systemId\":1,\"dimensionInfoBean\":{\"dimensionIdList\":[11,12,13,14],"
                + "\"memberIdList\":[101,201," + subject + ",403]},\"value\":0},\"replaceValue\":" + value + "}";
    }

    private static String compress(String json) throws Exception {
        // Encodes in the reverse order of CffSerializeUtil.deCompressList: UTF-8 bytes, then gzip,
        // then Base64.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // try-with-resources has already closed the gzip stream, so its trailer is written before
        // the bytes are encoded.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
