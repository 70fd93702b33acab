/*
 * Checks the metric card services against the fixture: inflow, outflow, total funds and funds gap
 * for the default query, then how edits to fixture rows or query parameters move those figures.
 * Rows are changed through row(...).set before the service runs, and the expected amounts are
 * traced from fixture figures. Preview and empty-parameter calls use scheme or sample figures, and
 * the last test pins the messages of three rejected inputs.
 */
package kd.tmc.cff.report.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.EntityStore;

/**
 * The metric cards: forecast, business and opening figures through the formula calculation.
 */
class MetricCardQingDataServiceTest extends ChartTestSupport {

    @Test
    void inflowSumsForecastFormulaAndSelectedBusinessRowsInReportCurrency() throws Exception {
        // 301: 1000 + 1200 + 100 USD * 7.1 + business 50, 303: 200 + 400, 305 = [303] * 0.05
        assertAmount("3590", metric(new InFlowBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void modelFormulaDividingByZeroCountsZeroForThatCombination() throws Exception {
        // Replaces the expression on the fifth entry of model 501, the formula subject 305 in the
        // comment below, with a division.
        row("cff_predictionmodel", 501).getDynamicObjectCollection("entryentity").get(4)
                .set("inputmodel", "{\"expression\":\"[303]/[304]\"}");
        // 305 = 600 / 550 for org 101 in CNY; the combinations without data divide by 0 and give 0
        BigDecimal expected = new BigDecimal("600").divide(new BigDecimal("550"), MathContext.DECIMAL128).add(new BigDecimal("3560"));
        assertAmount(expected.toPlainString(), metric(new InFlowBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void outflowSumsForecastRows() throws Exception {
        // 2750 is the default outflow that the total-funds and gap tests below reuse.
        assertAmount("2750", metric(new OutFLowBizMetricQingDataServiceImpl(), params()));
    }

    /**
     * Opening 5000 + 710 = 5710, plus inflow 3590 gives 9300, less outflow 2750 gives 6550; the
     * same figure negated is the gap without a floor.
     */
    @Test
    void totalFundsIsExpressionPlusInflowMinusOutflow() throws Exception {
        // opening 5000 + 100 USD * 7.1, + 3590 - 2750
        assertAmount("6550", metric(new FundsBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void fundsGapAddsCapitalFloorOnlyWhenConsideringCashFlow() throws Exception {
        // With cash flow considered, the floor of 200 is added to -6550, giving -6350; turning
        // considercashflow off on component 804 drops it.
        assertAmount("-6350", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
        row("cff_chart_components", 804).set("considercashflow", false);
        assertAmount("-6550", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void fundsGapWithoutAnExpressionIsOutflowLessInflow() throws Exception {
        // Clearing the expression removes the opening 5710 term, so the gap moves from -6350 by
        // 5710 to -640.
        row("cff_chart_components", 804).set("datasetting_tag", "{\"express\":\"\"}");
        // 2750 - 3590 + floor 200
        assertAmount("-640", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
        // Currency and subject as main dimensions with a multi-dimensional setting restrict the
        // flows to currency 201. Its inflow 2880 is the total 3590 without the 710 converted from
        // USD, so 2750 - 2880 + 200 = 70.
        row("cff_chart_components", 804).set("maindim", "currency,subject");
        row("cff_chart_components", 804).set("datasetting_tag", "{\"multiDimCompute\":true,\"express\":\"\","
                + "\"dimComputeInfo\":[" + combination("A", "{\"dimId\":12,\"memberId\":201},") + "]}");
        // CNY flows: 2750 - (2250 + 600 + 30) + 200
        assertAmount("70", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void multiDimensionalFundsGapTakesEachFlowGroupWhole() throws Exception {
        // A, for currency 202, and B, for currency 201, each on subject 307, are subtracted. Each
        // flow group is taken whole per combination, so the terms give -2750 + 2170 + 4290 + 200 =
        // 3910.
        row("cff_chart_components", 804).set("maindim", "currency,subject");
        row("cff_chart_components", 804).set("datasetting_tag", "{\"multiDimCompute\":true,\"express\":\"[A]-[B]\","
                + "\"dimComputeInfo\":[" + combination("A", "{\"dimId\":12,\"memberId\":202},") + ","
                + combination("B", "{\"dimId\":12,\"memberId\":201},") + "]}");
        // USD less CNY: (0 - 2750) - (710 - 2880) - (710 - 5000) + 200
        assertAmount("3910", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
        // With subject as the only main dimension, A carries no currency, so only the opening 5710
        // enters: -5710 + 200 = -5510.
        row("cff_chart_components", 804).set("maindim", "subject");
        row("cff_chart_components", 804).set("datasetting_tag",
                "{\"multiDimCompute\":true,\"express\":\"[A]\",\"dimComputeInfo\":[" + combination("A", "") + "]}");
        // a combination of the subject alone has no flow group: 0 - 0 - (5000 + 710) + 200
        assertAmount("-5510", metric(new FundsGapsBizMetricQingDataServiceImpl(), params()));
    }

    /** A compute entry of the opening subject 307 with the given dimension pairs before it. */
    private static String combination(String name, String pairs) {
        // A non-empty pairs string must end with a comma so that the JSON array stays valid, as
        // every caller here passes it.
        return "{\"computeName\":\"" + name + "\",\"dimCombinaList\":[" + pairs + "{\"dimId\":13,\"memberId\":307}]}";
    }

    @Test
    void customMetricExpandsSummaryAndFormulaSubjects() throws Exception {
        Map<String, Object> params = params();
        // Scheme 702 replaces the default metric with its custom one, so the card's first column
        // is that metric's name rather than the service's.
        query(params).put("analyseSchemeId", 702);
        // [306]-[302] with 306 = 301 + 305
        Object[] card = rows(new InFlowBizMetricQingDataServiceImpl(), params).get(0);
        assertEquals("经营净流入", card[0]);
        assertAmount("790", card[1]);
    }

    /**
     * Runs the outflow service on scheme 702, whose card is the multi-dimensional custom metric
     * built from named combinations A and B.
     */
    @Test
    void customMultiDimensionalMetricReadsNamedCombinations() throws Exception {
        Map<String, Object> params = params();
        query(params).put("analyseSchemeId", 702);
        // [A]-[B]: group org with subject 301 (incl. business 50) less subject 302
        assertAmount("50", metric(new OutFLowBizMetricQingDataServiceImpl(), params));
    }

    @Test
    void missingExchangeRateKeepsTheAmount() throws Exception {
        // Emptying bd_exrate leaves the 100 USD unconverted: 3590 - 710 + 100 = 2980.
        EntityStore.rows("bd_exrate").clear();
        assertAmount("2980", metric(new InFlowBizMetricQingDataServiceImpl(), params()));
    }

    @Test
    void amountsAreShownInTheReportUnit() throws Exception {
        Map<String, Object> params = params();
        // In the ten-thousand unit, 3590 reads 0.359.
        query(params).put("amountUnit", "tenthousand");
        assertAmount("0.359", metric(new InFlowBizMetricQingDataServiceImpl(), params));
    }

    @Test
    void businessRowsCountOnlyWhenTheirSourceIsSelected() throws Exception {
        Map<String, Object> params = params();
        // An empty predictDataIds drops the business 50 (3590 - 50 = 3540). Selecting 9001 and
        // 9002 adds business rows to the outflow: 2750 + 70 = 2820.
        query(params).put("predictDataIds", Collections.emptyList());
        assertAmount("3540", metric(new InFlowBizMetricQingDataServiceImpl(), params));
        query(params).put("predictDataIds", Arrays.asList(9001, 9002));
        assertAmount("2820", metric(new OutFLowBizMetricQingDataServiceImpl(), params));
        // The selection of 9001 and 9002 stays in place, so the inflow business 50 still counts
        // while conversion is skipped.
        query(params).remove("reportCurrencyId");
        // unconverted without a report currency: 1000 + 1200 + 100 USD + 600 + 30, + business 50
        assertAmount("2980", metric(new InFlowBizMetricQingDataServiceImpl(), params));
    }

    @Test
    void predictionRecordFiguresStandForTheGap() throws Exception {
        Map<String, Object> params = params();
        // Record 901 supplies the figures in place of the stored forecast. 1599 is 1500 for 301
        // plus the 99 entered on the formula subject, so 0 - 1599 - 6000 + 200 = -7399.
        query(params).put("predictRecordId", 901);
        // record: 301 = 1500, 99 entered for the formula subject 305, opening 307 = 6000 of the first period
        // (not April's 6500); gap 0 - 1599 - 6000 + floor 200
        assertAmount("-7399", metric(new FundsGapsBizMetricQingDataServiceImpl(), params));
    }

    @Test
    void predictionRecordFiguresStandForTheInflow() throws Exception {
        Map<String, Object> params = params();
        query(params).put("predictRecordId", 901);
        // Clearing predictDataIds keeps the business 50 out, so the inflow is the record's 1500 +
        // 99 alone.
        query(params).put("predictDataIds", Collections.emptyList());
        // the record's 301 = 1500 and the 99 entered for the formula subject 305, not the stored forecast
        assertAmount("1599", metric(new InFlowBizMetricQingDataServiceImpl(), params));
    }

    @Test
    void previewShowsTheSchemeMetricNameAndPercent() {
        // Preview needs only preview and schemeId; turning on showpercent of component 809 sets
        // the isPencent diagram flag to true.
        row("cff_chart_components", 809).set("showpercent", true);
        Map<String, Object> params = new HashMap<>();
        params.put("preview", true);
        params.put("schemeId", 702L);
        InFlowBizMetricQingDataServiceImpl service = new InFlowBizMetricQingDataServiceImpl();
        Map<String, Object> result = service.transferData(params);
        assertEquals(true, ((Map<?, ?>) result.get("diagramParamMap")).get("content.chartnumberformat.isPencent"));
        Object[] card = rows(service, params).get(0);
        assertEquals("经营净流入", card[0]);
        assertAmount("425366", card[1]);
    }

    @Test
    void operationalViewShowsSampleFiguresWithoutPercent() {
        // An empty parameter map neither fails nor reads a query; the card shows the outflow
        // total's name with sample figures and the percent flag off.
        Map<String, Object> result = new OutFLowBizMetricQingDataServiceImpl().transferData(new HashMap<>());
        assertEquals(false, ((Map<?, ?>) result.get("diagramParamMap")).get("content.chartnumberformat.isPencent"));
        Object[] card = rows(new OutFLowBizMetricQingDataServiceImpl(), new HashMap<>()).get(0);
        assertEquals("流出合计", card[0]);
        assertAmount("4306.28", card[1]);
    }

    @Test
    void mistakesAnswerWithTheirMessages() throws Exception {
        // Covers three rejected inputs: preview false with no queryDTO, a systemId of 99 that
        // matches no system in the fixture, and preview true without a schemeId.
        Map<String, Object> noQuery = new HashMap<>();
        noQuery.put("preview", false);
        assertEquals("查询参数为空。", assertThrows(IllegalArgumentException.class,
                () -> new InFlowBizMetricQingDataServiceImpl().transferData(noQuery)).getMessage());
        Map<String, Object> unknownSystem = params();
        query(unknownSystem).put("systemId", 99);
        assertEquals("请先选择体系。", assertThrows(IllegalArgumentException.class,
                () -> new InFlowBizMetricQingDataServiceImpl().transferData(unknownSystem)).getMessage());
        Map<String, Object> previewWithoutScheme = Collections.singletonMap("preview", true);
        assertEquals("请先配置体系下的预测分析方案。", assertThrows(IllegalArgumentException.class,
                () -> new InFlowBizMetricQingDataServiceImpl().transferData(previewWithoutScheme)).getMessage());
    }
}
