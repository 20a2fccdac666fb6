/*
 * Runs ComputeAlgoXService.execute for a compute rule and checks the rows it writes. seedScenario
 * creates a model with tables, three orgs, one period, an account, three products, the indicator
 * with its per-org and per-product values, and an execution log. seedRule saves a rule against
 * that state, and run loads the rule and executes it through a ConfigDTOManager. The detail and
 * summary tables are then read back as label strings and compared with the log's rule-detail
 * count. seedScenario must run before seedRule and run, and each call replaces the shared fields,
 * so a test that reseeds starts on a new model.
 */
package kd.fi.pa.enginealgox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FAFIndexCalculateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.engine.model.ComputeRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ComputeRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.ComputeAlgoXService;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * A compute rule run on a small model (org, period, account, product; amount, qty): the indicator
 * pa_fasindex is created by org 1 and assigned to org 2; its values are given to the indicator
 * service stand-in per org, period and product.
 */
class ComputeAlgoXServiceTest {

    private DynamicObject model;
    /**
     * Ids of the seeded records, replaced on each seedScenario call; label maps the org and
     * product ids back to readable names.
     */
    private long org1, org2, org3, period, account, p1, p2, p3, logId;
    private DynamicObject index;

    /** Seeds a fresh model with its tables, the indicator with its default values, and an execution log. */
    private void seedScenario(boolean useCk, boolean withCalcMeasure) {
        String number = "cmp" + DB.genLongId("t_pa_test");
        model = Fixtures.analysisModel(number, useCk);
        if (withCalcMeasure) {
            // Replaces the model with one carrying the profit measure that the summary rows later
            // show.
            model = Fixtures.withProfit(model);
        }
        Fixtures.analysisModelTables(model);
        org1 = Fixtures.org("o1").getLong("id");
        org2 = Fixtures.org("o2").getLong("id");
        org3 = Fixtures.org("o3").getLong("id");
        period = Fixtures.periods(2026, 1).get(0).getLong("id");
        account = seed("bd_accountview", "6601", "pltype", "2").getLong("id");
        p1 = seed("bd_material", "p1").getLong("id");
        p2 = seed("bd_material", "p2").getLong("id");
        p3 = seed("bd_material", "p3").getLong("id");
        // The indicator is created by org1 and assigned to org2; org3 has neither link, which the
        // refusal test relies on.
        index = seed("pa_fasindex", "idx" + number, "createorg", org1);
        index.getDynamicObjectCollection("useorg").addNew().set("fbasedataid", org2);
        SaveServiceHelper.save(index);

        AnalysisModelDimension dims = new AnalysisModelDimension(model);
        // Maps each dimension id to the column name used in the value rows below.
        Map<Long, String> columns = new HashMap<>();
        for (String dim : new String[]{"org", "period", "product"}) {
            columns.put(dims.getDimensionMap().get(dim).getDimensionDy().getLong("id"), dim);
        }
        // The value column is named "_index_" followed by the indicator number.
        RowMeta meta = new RowMeta(new String[]{"org", "period", "product", "_index_" + index.getString("number")},
            new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType});
        // Each triple becomes org, the shared period, product and value; a null value stays null,
        // as for o2/p1, and other values go through toString into BigDecimal.
        List<Object[]> rows = Arrays.stream(defaultValues())
            .map(v -> new Object[]{v[0], period, v[1], v[2] == null ? null : new BigDecimal(v[2].toString())})
            .collect(Collectors.toList());
        FAFIndexCalculateService.putIndexValues(index.getLong("id"), columns, meta, rows);

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        // The rule-detail sum starts at zero; getRuleExecuteLogCount later reports how many detail
        // rows the run added.
        log.set("ruledetailsum", 0);
        SaveServiceHelper.save(log);
        logId = log.getLong("id");
    }

    /** Values o1/p1 10, o1/p2 20, o2/p1 none, o2/p2 40, o2/p3 50. */
    private static DynamicObject seed(String entity, String number, Object... values) {
        // Prefixes the extra values with a number and a name that are both the given number; for
        // example, seed("bd_accountview", "6601", "pltype", "2") saves {"number", "6601", "name",
        // "6601", "pltype", "2"}.
        Object[] all = Arrays.copyOf(new Object[]{"number", number, "name", number}, 4 + values.length);
        System.arraycopy(values, 0, all, 4, values.length);
        return Fixtures.save(entity, all);
    }

    private Object[][] defaultValues() {
        return new Object[][]{{org1, p1, 10}, {org1, p2, 20}, {org2, p1, null}, {org2, p2, 40}, {org2, p3, 50}};
    }

    /** A rule on org and product; without condition scope its scope lists the given org/product pairs. */
    private long seedRule(boolean conditionScope, long[][] pairs) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_computerule");
        rule.set("number", "cr" + DB.genLongId("t_pa_test"));
        rule.set("analysismodel", model.getPkValue());
        rule.set("computeway", "1");
        rule.set("computeindex", index.getPkValue());
        rule.set("resultaccount", account);
        rule.set("resultmeasure", measureId("amount"));
        rule.set("isconditionscope", conditionScope);
        AnalysisModelDimension dims = new AnalysisModelDimension(model);
        for (String dim : new String[]{"org", "product"}) {
            DynamicObject dimDy = dims.getDimensionMap().get(dim).getDimensionDy();
            rule.getDynamicObjectCollection("computedimension").addNew().set("fbasedataid", dimDy.getPkValue());
            if (conditionScope) {
                DynamicObject cond = rule.getDynamicObjectCollection("conditiondimentry").addNew();
                cond.set("condimension", dimDy.getPkValue());
                cond.set("concondition", "in");
                // Column 0 of each pair is the org, column 1 the product. Distinct ids are joined,
                // so pairs {o1,p1} and {o2,p2} give org [o1,o2] and product [p1,p2], and the
                // pairing between them is lost.
                int col = "org".equals(dim) ? 0 : 1;
                cond.set("condimensiontext_tag", "{\"id\":[" + Arrays.stream(pairs).map(p -> String.valueOf(p[col]))
                    .distinct().collect(Collectors.joining(",")) + "]}");
            }
        }
        if (!conditionScope) {
            // Here the lists run in parallel and are not deduplicated: position i of the org list
            // belongs with position i of the product list. For example, {{o1,p1},{o1,p2}} gives
            // org [o1,o1] and product [p1,p2].
            rule.set("computedimensionscope_tag", "{\"org\":[" + Arrays.stream(pairs).map(p -> String.valueOf(p[0]))
                .collect(Collectors.joining(",")) + "],\"product\":[" + Arrays.stream(pairs)
                .map(p -> String.valueOf(p[1])).collect(Collectors.joining(",")) + "]}");
        }
        SaveServiceHelper.save(rule);
        return rule.getLong("id");
    }

    /**
     * Finds the model measure with the given number; get() throws if there is none.
     */
    private Object measureId(String number) {
        return model.getDynamicObjectCollection("measure_entry").stream().map(t -> t.getDynamicObject("measure"))
            .filter(t -> number.equals(t.getString("number"))).findFirst().get().getPkValue();
    }

    private void run(long ruleId, Long... orgs) {
        // Reloads the saved rule, then passes model, log (log id, 0, the seeded period, the given
        // orgs) and rule configs to the service under a random task id.
        ComputeRule rule = (ComputeRule) new ComputeRule().createModel(ruleId);
        ConfigDTOManager manager = new ConfigDTOManager()
            .addConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(model))
            .addConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId, 0L, period, Arrays.asList(orgs)))
            .addConfig(ConfigDTOEnum.COMPUTE, new ComputeRuleConfigDTO(rule));
        new ComputeAlgoXService().execute(manager, UUID.randomUUID().toString(), "compute");
    }

    /** Rows of a data table as "org/product/account/period/amount/qty[/profit]|datastatus|collectstatus". */
    private Set<String> rows(String entity, boolean withProfit) {
        String profit = withProfit ? ",profit" : "";
        // Account and period are shown as booleans that say whether they match the seeded ones, so
        // their generated ids stay out of the expected strings.
        return QueryServiceHelper.query(entity, "org,product,account,period,amount,qty,datastatus,collectstatus" + profit,
            null).stream().map(t -> label(t, "org") + "/" + label(t, "product") + "/" + (t.getLong("account") == account)
                + "/" + (t.getLong("period") == period) + "/" + num(t, "amount") + "/" + num(t, "qty")
                + (withProfit ? "/" + num(t, "profit") : "") + "|" + t.getLong("datastatus") + "|"
                + t.getLong("collectstatus"))
            .collect(Collectors.toSet());
    }

    private String label(DynamicObject row, String field) {
        long id = row.getLong(field);
        // Any id other than those mapped, org3 included, shows as "?" followed by the id.
        return id == org1 ? "o1" : id == org2 ? "o2" : id == p1 ? "p1" : id == p2 ? "p2" : id == p3 ? "p3" : "?" + id;
    }

    private static String num(DynamicObject row, String field) {
        // Stripping trailing zeros turns a stored 10.0000 into "10", whatever the column's scale.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void computeOnCkModelWritesDetailSummaryAndCount() {
        seedScenario(true, true);
        // Four listed pairs for orgs 1 and 2; o2/p1 is listed but has no indicator value.
        run(seedRule(false, new long[][]{{org1, p1}, {org1, p2}, {org2, p1}, {org2, p2}}), org1, org2);

        AnalysisModelTable table = new AnalysisModelTable(model);
        // o2/p1 has no value and o2/p3 is outside the scope; qty is reset, account is the rule's
        assertEquals(Set.of("o1/p1/true/true/10/0|5|2", "o1/p2/true/true/20/0|5|2", "o2/p2/true/true/40/0|5|2"),
            rows(table.buildDetailEntityNum(), false));
        // summary rows, one per detail row; profit is the amount, negated for the expense account
        assertEquals(Set.of("o1/p1/true/true/10/0/-10|5|2", "o1/p2/true/true/20/0/-20|5|2",
            "o2/p2/true/true/40/0/-40|5|2"), rows(table.buildSummaryEntityNum(), true));
        // Three detail rows were written, and the log counts three.
        assertEquals(3, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void computeOnNonCkModelWritesDetailAndLeavesSummaryToCollectRows() {
        seedScenario(false, false);
        run(seedRule(false, new long[][]{{org1, p1}, {org2, p2}}), org1, org2);

        AnalysisModelTable table = new AnalysisModelTable(model);
        assertEquals(Set.of("o1/p1/true/true/10/0|5|2", "o2/p2/true/true/40/0|5|2"),
            rows(table.buildDetailEntityNum(), false));
        // a compute run makes detail rows only: no collect rows update the summary table
        assertTrue(rows(table.buildSummaryEntityNum(), false).isEmpty());
        // The log count again equals the number of detail rows.
        assertEquals(2, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void scopeJoinKeepsOnlyListedPairsWhileConditionScopeKeepsEveryMatch() {
        seedScenario(false, false);
        run(seedRule(false, new long[][]{{org1, p1}, {org2, p2}}), org1, org2);
        // o1/p2 matches the org and product values but is not a listed pair
        assertEquals(Set.of("o1/p1/true/true/10/0|5|2", "o2/p2/true/true/40/0|5|2"),
            rows(new AnalysisModelTable(model).buildDetailEntityNum(), false));

        // Reseeding gives a fresh model and tables, so the second run's rows are not mixed with
        // the first's.
        seedScenario(false, false);
        // As condition ids, the same pairs cross org {o1,o2} with product {p1,p2}. This admits
        // o1/p2 too, while o2/p1 still has no value.
        run(seedRule(true, new long[][]{{org1, p1}, {org2, p2}}), org1, org2);
        assertEquals(Set.of("o1/p1/true/true/10/0|5|2", "o1/p2/true/true/20/0|5|2", "o2/p2/true/true/40/0|5|2"),
            rows(new AnalysisModelTable(model).buildDetailEntityNum(), false));
    }

    @Test
    void organisationWithoutIndicatorAccessIsRefused() {
        seedScenario(true, false);
        long ruleId = seedRule(false, new long[][]{{org1, p1}, {org3, p2}});
        // org3 is neither the indicator's creator nor one of its user orgs.
        KDBizException e = assertThrows(KDBizException.class, () -> run(ruleId, org1, org3));
        assertEquals("无访问该指标的权限，请联系管理员。", e.getMessage());
        // The refusal leaves no detail rows and no logged rule details.
        assertTrue(rows(new AnalysisModelTable(model).buildDetailEntityNum(), false).isEmpty());
        assertEquals(0, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void failedIndicatorCallIsReportedWithItsMessage() {
        seedScenario(true, false);
        // a new indicator the service holds no values of
        index = seed("pa_fasindex", "idx-none" + DB.genLongId("t_pa_test"), "createorg", org1);
        // seedRule reads the index field, so this rule points at the new indicator with no values.
        long ruleId = seedRule(false, new long[][]{{org1, p1}});
        KDBizException e = assertThrows(KDBizException.class, () -> run(ruleId, org1));
        assertEquals("指标计算失败：Indicator " + index.getLong("id") + " has no values", e.getMessage());
    }
}
