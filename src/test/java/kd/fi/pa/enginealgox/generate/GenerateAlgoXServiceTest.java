/*
 * Runs the generate service, which maps lines of pa_tst_genbill bills into a model's data tables.
 * seedScenario creates the model, orgs g1..g3, two periods, two products, five bills and a log.
 * seedRule builds a rule mapping org, period, product and both measures, filtered by AUDITED. run
 * executes it for orgs 1 and 2 in the first period. rows prints each row of a table as a labelled
 * string.
 */
package kd.fi.pa.enginealgox.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.GenerateAlgoXService;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * A generate rule that maps the source bill pa_tst_genbill (org, period, status; lines of
 * product, amount, qty) into a small model (org, period, account, product; amount, qty). Only
 * audited bills of the run's organisations and period are taken.
 */
class GenerateAlgoXServiceTest {

    /**
     * Filters on billstatus "C", the status that every taken bill in seedScenario carries.
     */
    private static final String AUDITED = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"0\","
        + "\"value\":[{\"value\":\"C\"}]}]}";

    private DynamicObject model;
    private long org1, org2, org3, jan, feb, p1, p2, logId;

    /** Bills: o1 (p1 10/1, p2 20/2) and o2 (p1 30/3, no product 5/1), plus three that are not taken. */
    private void seedScenario(boolean useCk) {
        model = Fixtures.analysisModel("gen" + DB.genLongId("t_pa_test"), useCk);
        Fixtures.analysisModelTables(model);
        org1 = Fixtures.org("g1").getLong("id");
        org2 = Fixtures.org("g2").getLong("id");
        org3 = Fixtures.org("g3").getLong("id");
        List<DynamicObject> periods = Fixtures.periods(2027, 2);
        jan = periods.get(0).getLong("id");
        feb = periods.get(1).getLong("id");
        p1 = Fixtures.save("bd_material", "number", "gp1", "name", "gp1").getLong("id");
        p2 = Fixtures.save("bd_material", "number", "gp2", "name", "gp2").getLong("id");
        // These two bills are the only ones taken: status C, run orgs, first period. The one o2
        // line with a null product tests the unknown member.
        bill(org1, jan, "C", new Object[]{p1, 10, 1}, new Object[]{p2, 20, 2});
        bill(org2, jan, "C", new Object[]{p1, 30, 3}, new Object[]{null, 5, 1});
        // another organisation, another period, not audited
        bill(org3, jan, "C", new Object[]{p1, 99, 9});
        // The second period is outside the run period.
        bill(org1, feb, "C", new Object[]{p1, 77, 7});
        // Status "A" fails the AUDITED filter.
        bill(org1, jan, "A", new Object[]{p2, 55, 5});

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        log.set("ruledetailsum", 0);
        SaveServiceHelper.save(log);
        logId = log.getLong("id");
    }

    /** Lines are {product, amount, qty}. */
    private void bill(long org, long period, String status, Object[]... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pa_tst_genbill");
        bill.set("billno", "gb" + DB.genLongId("t_pa_test"));
        bill.set("org", org);
        bill.set("period", period);
        bill.set("billstatus", status);
        for (Object[] line : lines) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("product", line[0]);
            // amount and qty go through toString, so the int literals become BigDecimal values.
            row.set("amount", new BigDecimal(line[1].toString()));
            row.set("qty", new BigDecimal(line[2].toString()));
        }
        SaveServiceHelper.save(bill);
    }

    /** A rule mapping org, period, product, amount and qty from the bill, taking audited bills. */
    private DynamicObject seedRule(String sourceEntity, boolean allowUnknown) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_generaterule");
        rule.set("number", "gr" + DB.genLongId("t_pa_test"));
        rule.set("analysismodel", model.getPkValue());
        // A null sourceEntity leaves sourceentity unset, which the refusal test relies on.
        if (sourceEntity != null) {
            rule.set("sourceentity", Fixtures.save("bos_entityobject", "number", sourceEntity, "name", sourceEntity));
        }
        rule.set("allowunknown", allowUnknown);
        rule.set("filtercondition_tag", AUDITED);
        // Dimension rows set targetdim. Product reads entryentity.product from the bill lines. No
        // row maps account, so rows print account 0.
        for (String[] map : new String[][]{{"org", "org"}, {"period", "period"}, {"product", "entryentity.product"}}) {
            rule.getDynamicObjectCollection("fieldentry").addNew().set("targetdim", modelObject("dimension", map[0]));
            // last fetches the fieldentry row just added, so sourcefield lands on it.
            last(rule).set("sourcefield", map[1]);
        }
        for (String measure : new String[]{"amount", "qty"}) {
            rule.getDynamicObjectCollection("fieldentry").addNew().set("targetmeasure", modelObject("measure", measure));
            last(rule).set("sourcefield", "entryentity." + measure);
        }
        SaveServiceHelper.save(rule);
        // Returns the reloaded rule so GenerateRuleConfigDTO sees the saved state.
        return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "pa_generaterule");
    }

    private static DynamicObject last(DynamicObject rule) {
        List<DynamicObject> rows = rule.getDynamicObjectCollection("fieldentry");
        return rows.get(rows.size() - 1);
    }

    private Object modelObject(String kind, String number) {
        return model.getDynamicObjectCollection(kind + "_entry").stream().map(t -> t.getDynamicObject(kind))
            .filter(t -> number.equals(t.getString("number"))).findFirst().get().getPkValue();
    }

    private void run(DynamicObject rule) {
        ConfigDTOManager manager = new ConfigDTOManager()
            .addConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(model))
            .addConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId, 0L, jan, Arrays.asList(org1, org2)))
            .addConfig(ConfigDTOEnum.GENERATE, new GenerateRuleConfigDTO(rule));
        new GenerateAlgoXService().execute(manager, UUID.randomUUID().toString(), "generate");
    }

    /** Rows of a data table as "org/product/account/period/amount/qty|datastatus|collectstatus". */
    private Set<String> rows(String entity) {
        return QueryServiceHelper.query(entity, "org,product,account,period,amount,qty,datastatus,collectstatus", null)
            .stream().map(t -> label(t.getLong("org")) + "/" + label(t.getLong("product")) + "/" + t.getLong("account")
                + "/" + label(t.getLong("period")) + "/" + num(t, "amount") + "/" + num(t, "qty") + "|"
                + t.getLong("datastatus") + "|" + t.getLong("collectstatus"))
            .collect(Collectors.toSet());
    }

    private String label(long id) {
        // Id 0 prints as "unknown", the member a line without a product maps to. Any other
        // unlisted id prints as "?" plus the id.
        return id == org1 ? "o1" : id == org2 ? "o2" : id == p1 ? "p1" : id == p2 ? "p2" : id == jan ? "jan"
            : id == 0L ? "unknown" : "?" + id;
    }

    private static String num(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void generateOnCkModelWritesSourceLinesAsDetailSummaryAndCount() {
        seedScenario(true);
        run(seedRule("pa_tst_genbill", true));

        AnalysisModelTable table = new AnalysisModelTable(model);
        // the line without a product is kept with the unknown member; the account is not mapped
        Set<String> expected = Set.of("o1/p1/0/jan/10/1|4|2", "o1/p2/0/jan/20/2|4|2", "o2/p1/0/jan/30/3|4|2",
            "o2/unknown/0/jan/5/1|4|2");
        assertEquals(expected, rows(table.buildDetailEntityNum()));
        assertEquals(expected, rows(table.buildSummaryEntityNum()));
        // One log count per detail row written: 4.
        assertEquals(4, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void generateOnNonCkModelDropsUnknownMembersWhenTheRuleRefusesThem() {
        seedScenario(false);
        run(seedRule("pa_tst_genbill", false));

        AnalysisModelTable table = new AnalysisModelTable(model);
        // With allowUnknown false, the null-product line is dropped, leaving three rows and a
        // count of 3.
        assertEquals(Set.of("o1/p1/0/jan/10/1|4|2", "o1/p2/0/jan/20/2|4|2", "o2/p1/0/jan/30/3|4|2"),
            rows(table.buildDetailEntityNum()));
        // detail rows only: no collect rows update the summary table
        assertTrue(rows(table.buildSummaryEntityNum()).isEmpty());
        assertEquals(3, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void ruleWithoutSourceEntityIsRefused() {
        seedScenario(true);
        DynamicObject rule = seedRule(null, true);
        KDBizException e = assertThrows(KDBizException.class, () -> run(rule));
        // The rule without a source entity is refused with the asserted message, and no detail row
        // is written.
        assertEquals("数据生成规则未设置来源单据或字段映射。", e.getMessage());
        assertTrue(rows(new AnalysisModelTable(model).buildDetailEntityNum()).isEmpty());
    }
}
