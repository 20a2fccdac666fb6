/*
 * Runs the derivation service on a model with an extra text dimension, channel, for org o1 only.
 * seedScenario saves and reloads the model and registers metadata for both data tables. It then
 * writes the summary rows and creates a log. Each test builds a rule of one mode: "1" mapping
 * table, "2" relation, "3" custom conditions, or an unsupported "9". run saves the rule, wraps it
 * in config DTOs and executes it. rows reads back the product, account, channel and measures as a
 * set of labelled strings.
 */
package kd.fi.pa.enginealgox.derivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Derivation runs on a small model (org, period, account, product, text dimension channel; amount,
 * qty) for org o1. Its summary rows: o1/p1 10/10, o1/p2 20/5, o1/p3 0/0 (dropped: all zero) and
 * o2/p1 30/0 (another org), all on account a1 and a blank channel.
 */
class DerivationAlgoXServiceTest {

    private DynamicObject model;
    private long org1, period, a1, a2, p1, p2, p3, logId;
    private String summaryEntity, detailEntity;

    private void seedScenario(boolean useCk) {
        model = Fixtures.analysisModel("dv" + DB.genLongId("t_pa_test"), useCk);
        // Dimension type "4" is the text kind also used for remark in the allocation test.
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension",
            Fixtures.save("pa_dimension", "number", "channel", "name", "channel", "dimensiontype", "4"));
        SaveServiceHelper.save(model);
        // Reloading gives dimension_entry rows with a loaded dimension object, which dim reads by
        // number.
        model = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pa_analysismodel");
        AnalysisModelTable table = new AnalysisModelTable(model);
        summaryEntity = table.buildSummaryEntityNum();
        detailEntity = table.buildDetailEntityNum();
        // Each basedata pair becomes a JSON object with a trailing comma. For example
        // "org:bos_org" becomes {"name": "org", "type": "basedata", "entity": "bos_org"}, which is
        // why the pieces are joined with no separator.
        String fields = Arrays.stream(new String[]{"org:bos_org", "period:bd_period", "account:bd_accountview",
            "product:bd_material"}).map(t -> String.format("{\"name\": \"%s\", \"type\": \"basedata\", \"entity\": \"%s\"},",
                t.split(":")[0], t.split(":")[1])).collect(Collectors.joining())
            + "{\"name\": \"channel\", \"type\": \"text\"}, {\"name\": \"amount\", \"type\": \"decimal\"},"
            + "{\"name\": \"qty\", \"type\": \"decimal\"}, {\"name\": \"datastatus\", \"type\": \"long\"},"
            + "{\"name\": \"collectstatus\", \"type\": \"long\"}";
        // Both tables get the same field list, each stored in a table named "t_" plus its entity
        // name.
        for (String entity : new String[]{detailEntity, summaryEntity}) {
            EntityMetadataCache.register(String.format("{\"entity\": \"%s\", \"table\": \"t_%s\", \"fields\": [%s]}",
                entity, entity, fields));
        }
        org1 = Fixtures.org("o1").getLong("id");
        long org2 = Fixtures.org("o2").getLong("id");
        period = Fixtures.periods(2026, 1).get(0).getLong("id");
        a1 = Fixtures.save("bd_accountview", "number", "a1", "name", "a1").getLong("id");
        a2 = Fixtures.save("bd_accountview", "number", "a2", "name", "a2").getLong("id");
        p1 = Fixtures.save("bd_material", "number", "p1", "name", "p1").getLong("id");
        p2 = Fixtures.save("bd_material", "number", "p2", "name", "p2").getLong("id");
        p3 = Fixtures.save("bd_material", "number", "p3", "name", "p3").getLong("id");
        // Rows are {org, product, amount, qty}, all on account a1 with channel " ". rows trims
        // that to an empty channel.
        for (Object[] r : new Object[][]{{org1, p1, 10, 10}, {org1, p2, 20, 5}, {org1, p3, 0, 0}, {org2, p1, 30, 0}}) {
            Fixtures.save(summaryEntity, "org", r[0], "period", period, "account", a1, "product", r[1], "channel", " ",
                "amount", r[2], "qty", r[3]);
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        log.set("ruledetailsum", 0);
        SaveServiceHelper.save(log);
        logId = log.getLong("id");
    }

    private DynamicObject dim(String number) {
        return model.getDynamicObjectCollection("dimension_entry").stream().map(t -> t.getDynamicObject("dimension"))
            .filter(t -> number.equals(t.getString("number"))).findFirst().get();
    }

    private DynamicObject newRule(String mode) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_derivationrule");
        rule.set("number", "dr" + DB.genLongId("t_pa_test"));
        rule.set("analysismodel", model.getPkValue());
        rule.set("derivationmode", mode);
        return rule;
    }

    private void run(DynamicObject ruleDy) {
        SaveServiceHelper.save(ruleDy);
        DerivationRule rule = (DerivationRule) new DerivationRule().createModel(ruleDy.getLong("id"));
        ConfigDTOManager manager = new ConfigDTOManager()
            .addConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(model))
            .addConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId, 0L, period, Arrays.asList(org1)))
            .addConfig(ConfigDTOEnum.DERIVATION, new DerivationRuleConfigDTO(rule));
        new DerivationAlgoXService().execute(manager, UUID.randomUUID().toString(), "derivation");
    }

    /** Rows as "product/account/channel/amount/qty", of datastatus 2 (derived) or of any status. */
    private Set<String> rows(String entity, boolean derivedOnly) {
        // With derivedOnly, only rows of datastatus 2 are read. Otherwise the filter is null and
        // every row is read.
        QFilter[] filter = derivedOnly ? new QFilter("datastatus", "=", 2L).toArray() : null;
        return QueryServiceHelper.query(entity, "product,account,channel,amount,qty", filter).stream()
            .map(t -> label(t.getLong("product")) + "/" + label(t.getLong("account")) + "/"
                + label(t.getString("channel").trim()) + "/" + t.getBigDecimal("amount").stripTrailingZeros()
                .toPlainString() + "/" + t.getBigDecimal("qty").stripTrailingZeros().toPlainString())
            .collect(Collectors.toSet());
    }

    private String label(Object value) {
        String text = String.valueOf(value);
        // Known account and product ids map to their names. Anything else prints as its own text,
        // so account 0 shows "0" and channel "direct" stays.
        return Map.of(String.valueOf(a1), "a1", String.valueOf(a2), "a2", String.valueOf(p1), "p1",
            String.valueOf(p2), "p2", String.valueOf(p3), "p3").getOrDefault(text, text);
    }

    @Test
    void mappingTableDerivesTargetOnCkModel() {
        seedScenario(true);
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("pa_mappingtable");
        table.set("number", "mt" + DB.genLongId("t_pa_test"));
        table.set("sourcedim", dim("product"));
        table.set("targetdim", dim("account"));
        DynamicObject pair = table.getDynamicObjectCollection("entryentity").addNew();
        pair.set("sourcevalue", String.valueOf(p1));
        // Only p1 is mapped (to a2).
        pair.set("targetvalue", String.valueOf(a2));
        SaveServiceHelper.save(table);
        DynamicObject rule = newRule("1");
        rule.set("mappingtable", table.getPkValue());
        run(rule);

        // p2 has no mapping: empty account; p3 (all zero) and o2 are not derived
        Set<String> expected = Set.of("p1/a2//10/10", "p2/0//20/5");
        assertEquals(expected, rows(detailEntity, false));
        // On the CK model the derived rows appear in the summary table with datastatus 2.
        assertEquals(expected, rows(summaryEntity, true));
        assertEquals(2, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void mappingRelationDerivesTextTargetOnApModel() {
        seedScenario(false);
        DynamicObject rule = newRule("2");
        rule.set("sourcedim", dim("product"));
        rule.set("targetdim", dim("channel"));
        // Mode 2 keeps its pairs on the rule's own relationentry, not in a separate table.
        DynamicObject pair = rule.getDynamicObjectCollection("relationentry").addNew();
        pair.set("sourcevalue", String.valueOf(p1));
        pair.set("targetvalue", "direct");
        run(rule);

        // p2 has no relation row: blank channel
        assertEquals(Set.of("p1/a1/direct/10/10", "p2/a1//20/5"), rows(detailEntity, false));
        // the AP summary rows are written back as they were
        assertEquals(Set.of("p1/a1//10/10", "p2/a1//20/5", "p3/a1//0/0", "p1/a1//30/0"), rows(summaryEntity, false));
        assertEquals(2, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void customConditionsDeriveOrFallBackToDefaults() {
        seedScenario(true);
        DynamicObject rule = newRule("3");
        // channel takes the product where product.number is p1 and amount equals qty, else "none"
        DynamicObject first = rule.getDynamicObjectCollection("customentryentity").addNew();
        first.set("filterconditionjson_tag", "{\"filterRow\": [{\"fieldName\": \"product.number\", \"compareType\": \"0\","
            + " \"value\": [{\"value\": \"p1\"}]}, {\"fieldName\": \"amount\", \"compareType\": \"-1\","
            + " \"value\": [{\"value\": \"qty\"}]}]}");
        first.set("sourcedim", dim("product"));
        first.set("targetdim", dim("channel"));
        first.set("defaulttextvalue", "none");
        // account stays where amount differs from qty, else takes the default a2
        DynamicObject second = rule.getDynamicObjectCollection("customentryentity").addNew();
        second.set("filterconditionjson_tag", "{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \"-2\","
            + " \"value\": [{\"value\": \"qty\"}]}]}");
        second.set("targetdim", dim("account"));
        second.set("defaulttextvalue", String.valueOf(a2));
        run(rule);

        // p1 has product p1 and amount equal to qty (10 and 10), so channel takes p1. Since amount
        // does not differ from qty, account takes the default a2. For p2, 20 differs from 5, so
        // channel falls back to "none" and account stays a1.
        Set<String> expected = Set.of("p1/a2/p1/10/10", "p2/a1/none/20/5");
        assertEquals(expected, rows(detailEntity, false));
        assertEquals(expected, rows(summaryEntity, true));
        assertEquals(2, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void unsupportedModeIsRefused() {
        seedScenario(true);
        // Mode "9" throws before anything is written, so no detail rows exist and the log count
        // stays 0.
        KDBizException e = assertThrows(KDBizException.class, () -> run(newRule("9")));
        assertEquals("[FI-PA] DerivationTypeEnum type9 is not support", e.getMessage());
        assertTrue(rows(detailEntity, false).isEmpty());
        assertEquals(0, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }
}
