/*
 * Runs the allocation service end to end and checks what it writes. Each test calls seed to create
 * a model, its tables, two orgs, two periods, products p0..p3 and a log. It then writes sender
 * summary rows, builds a rule over a fixed factor, a period factor or an indicator, and passes it
 * to run. rows reads the result back as sorted readable strings. seed rewrites every field, so it
 * must come before sender, factor, index, rule and run. A test that calls seed twice checks only
 * the second model's tables.
 */
package kd.fi.pa.enginealgox.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Allocation runs on a fresh CK model (org, period, account, product; amount, qty): the sender
 * rows are the summary rows of product p0, split over products p1..p3.
 */
class AllocationAlgoXServiceTest {

    private DynamicObject model;
    private long org1, org2, period, period2, p0, p1, p2, p3, logId;
    /**
     * Maps each seeded id to its short name so rows can print "o1/p1/…". Entries from an earlier
     * seed in the same test stay, and an id missing from it prints as "null".
     */
    private final Map<Long, String> labels = new HashMap<>();

    private void seed() {
        // A fresh model number from DB.genLongId keeps repeated seeds from reusing a model.
        seed(Fixtures.analysisModel("alc" + DB.genLongId("t_pa_test"), true));
    }

    private void seed(DynamicObject analysisModel) {
        model = analysisModel;
        Fixtures.analysisModelTables(model);
        org1 = label(Fixtures.org("o1"), "o1");
        org2 = label(Fixtures.org("o2"), "o2");
        // period is the run period handed to LogConfigDTO. period2 only holds values the run must
        // ignore: the factor row of 7 and the indicator value of 10.
        List<DynamicObject> periods = Fixtures.periods(2026, 2);
        period = periods.get(0).getLong("id");
        period2 = periods.get(1).getLong("id");
        p0 = label(Fixtures.save("bd_material", "number", "p0"), "p0");
        p1 = label(Fixtures.save("bd_material", "number", "p1"), "p1");
        p2 = label(Fixtures.save("bd_material", "number", "p2"), "p2");
        p3 = label(Fixtures.save("bd_material", "number", "p3"), "p3");
        // The log starts with ruledetailsum 0. Tests later assert getRuleExecuteLogCount(logId)
        // against the number of receiver rows written.
        logId = Fixtures.save("pa_executionlog", "ruledetailsum", 0).getLong("id");
    }

    private long label(DynamicObject dy, String label) {
        labels.put(dy.getLong("id"), label);
        return dy.getLong("id");
    }

    /**
     * Sender rows are in the run period with qty 1, datastatus 0 and collectstatus 1, which
     * rows(true) prints as "/1|0".
     */
    private void sender(long org, long product, String amount) {
        Fixtures.save(new AnalysisModelTable(model).buildSummaryEntityNum(), "org", org, "period", period,
            "product", product, "amount", new BigDecimal(amount), "qty", BigDecimal.ONE, "datastatus", 0L,
            "collectstatus", 1L);
    }

    /** A fixed share factor with the value rows (tag, value, tag, value ...). */
    private DynamicObject factor(Object... tagValues) {
        DynamicObject factor = Fixtures.save("pa_sharefactor", "number", "sf" + DB.genLongId("t_pa_test"),
            "factortype", "1");
        return values(factor, tagValues);
    }

    private DynamicObject values(DynamicObject factor, Object... tagValues) {
        // Reads tagValues as (tag, value) pairs. String.valueOf turns a long id into its decimal
        // text, and a composite tag such as "org,product" passes through as one string.
        for (int i = 0; i < tagValues.length; i += 2) {
            DynamicObject row = factor.getDynamicObjectCollection("share_factor_entry").addNew();
            row.set("value_pks_tag", String.valueOf(tagValues[i]));
            // Parsing via toString accepts both int and String values, so 1 becomes BigDecimal 1.
            row.set("value", new BigDecimal(tagValues[i + 1].toString()));
        }
        SaveServiceHelper.save(factor);
        return factor;
    }

    /** A period share factor whose period row for periodOfRow, in the status given, points to a bill of values. */
    private DynamicObject periodFactor(long periodOfRow, String status, Object... tagValues) {
        // The bill is a pa_sharefactor_period row whose status is status. The factor's period
        // entry then points to it by id for the same period and status. The tests accept "C" and
        // refuse "B".
        DynamicObject bill = values(Fixtures.save("pa_sharefactor_period", "billno", "pf", "period", periodOfRow,
            "billstatus", status), tagValues);
        DynamicObject factor = Fixtures.save("pa_sharefactor", "number", "psf" + DB.genLongId("t_pa_test"),
            "factortype", "2");
        DynamicObject row = factor.getDynamicObjectCollection("shareperiodentry").addNew();
        row.set("shareperiodperiod", periodOfRow);
        row.set("shareperiodstatus", status);
        row.set("shareperiodid", bill.getLong("id"));
        SaveServiceHelper.save(factor);
        return factor;
    }

    /** An indicator of org 1 with a value of 1 for org 1, the run period and each product; 10 for p1 in period 2. */
    private DynamicObject index(long... products) {
        DynamicObject index = Fixtures.save("pa_fasindex", "number", "ix" + DB.genLongId("t_pa_test"), "createorg", org1);
        // Maps each model dimension id to the column name used in meta. The value column is named
        // "_index_" plus the indicator number.
        Map<Long, String> columns = new HashMap<>();
        for (String dim : new String[]{"org", "period", "product"}) {
            columns.put(dim(dim).getLong("id"), dim);
        }
        RowMeta meta = new RowMeta(new String[]{"org", "period", "product", "_index_" + index.getString("number")},
            new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType});
        List<Object[]> rows = Arrays.stream(products).mapToObj(p -> new Object[]{org1, period, p, BigDecimal.ONE})
            .collect(Collectors.toList());
        // An extra value of 10 for p1 in period2. Because the run uses period, the split still
        // gives thirds.
        rows.add(new Object[]{org1, period2, p1, BigDecimal.TEN});
        FAFIndexCalculateService.putIndexValues(index.getLong("id"), columns, meta, rows);
        return index;
    }

    private DynamicObject dim(String number) {
        // Optional.get throws NoSuchElementException when the model has no dimension with that
        // number.
        return model.getDynamicObjectCollection("dimension_entry").stream().map(t -> t.getDynamicObject("dimension"))
            .filter(t -> number.equals(t.getString("number"))).findFirst().get();
    }

    /** A rule allocating amount of p0's rows, receivers on every value of the dimensions given. */
    private DynamicObject rule(String basis, DynamicObject source, String... receiverDims) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_allocationrule");
        rule.set("number", "ar" + DB.genLongId("t_pa_test"));
        rule.set("analysismodel", model.getPkValue());
        rule.set("sharebasis", basis);
        // The source goes to shareindex when basis equals SHARE_BASIS_INDEX, and to sharefactor
        // otherwise. Tests pair "1" with factors and "2" with indicators.
        rule.set(AllocationRule.SHARE_BASIS_INDEX.equals(basis) ? "shareindex" : "sharefactor", source.getPkValue());
        rule.set("taildifferencetype", "1");
        // Only the model's first measure, amount, is allocated. Receiver rows therefore show qty
        // 0.
        rule.getDynamicObjectCollection("allocationmeasure").addNew().set("fbasedataid",
            model.getDynamicObjectCollection("measure_entry").get(0).getDynamicObject("measure").getPkValue());
        DynamicObject sender = rule.getDynamicObjectCollection("senderentry").addNew();
        sender.set("senddimension", dim("product").getPkValue());
        // The sender is matched on product p0 as text, so p1's 50.00 summary row is never a
        // sender.
        sender.set("senddimvalue", String.valueOf(p0));
        for (String dim : receiverDims) {
            DynamicObject row = rule.getDynamicObjectCollection("receiverentry").addNew();
            row.set("receivedimension", dim(dim).getPkValue());
            // "all" makes every member of the dimension that has a share a receiver.
            row.set("comboreceive", "all");
        }
        return rule;
    }

    private void limit(DynamicObject rule, String limitType, long... products) {
        // Per the limit test, type "1" keeps only the listed products and "0" drops them. Each one
        // is written as a {"product": id} tag.
        rule.set("limittype", limitType);
        for (long product : products) {
            rule.getDynamicObjectCollection("receiverlimitentry").addNew().set("receiverlimit_tag",
                "{\"product\": " + product + "}");
        }
    }

    private void run(DynamicObject rule, Long... orgs) {
        // The rule must be saved first, because createModel loads it by id.
        SaveServiceHelper.save(rule);
        AllocationRule allocationRule = (AllocationRule) new AllocationRule().createModel(rule.getLong("id"));
        ConfigDTOManager manager = new ConfigDTOManager()
            .addConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(model))
            .addConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId, 0L, period, Arrays.asList(orgs)))
            .addConfig(ConfigDTOEnum.ALLOCATION, new AllocationRuleConfigDTO(allocationRule));
        // A random UUID per call gives each run its own task key.
        new AllocationAlgoXService().execute(manager, UUID.randomUUID().toString(), "allocation");
    }

    /** Rows of the detail or summary table as "org/product/amount/qty|datastatus", sorted. */
    private List<String> rows(boolean summary) {
        AnalysisModelTable table = new AnalysisModelTable(model);
        // Sorting makes the asserted list independent of query order.
        return QueryServiceHelper.query(summary ? table.buildSummaryEntityNum() : table.buildDetailEntityNum(),
            "org,product,amount,qty,datastatus", null).stream()
            .map(t -> labels.get(t.getLong("org")) + "/" + labels.get(t.getLong("product")) + "/" + num(t, "amount")
                + "/" + num(t, "qty") + "|" + t.getLong("datastatus"))
            .sorted().collect(Collectors.toList());
    }

    private static String num(DynamicObject row, String field) {
        // stripTrailingZeros alone would give 1E+2 for 100.00, and toPlainString turns that back
        // into "100". 33.3300 prints as "33.33".
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * 100 over three equal shares rounds to 33.33 each, which sums to 99.99. The 0.01 left lands
     * on p3, giving 33.34. Receivers carry qty 0 and datastatus 3.
     */
    private static final List<String> THIRDS = List.of("o1/p1/33.33/0|3", "o1/p2/33.33/0|3", "o1/p3/33.34/0|3");

    @Test
    void shareFactorSplitsHundredInThirdsWithSummaryAndLogCount() {
        seed();
        sender(org1, p0, "100.00");
        sender(org1, p1, "50.00");
        sender(org2, p0, "0");
        run(rule("1", factor(p1, 1, p2, 1, p3, 1), "product"), org1, org2);

        List<String> details = rows(false);
        assertEquals(THIRDS, details);
        BigDecimal total = QueryServiceHelper.query(new AnalysisModelTable(model).buildDetailEntityNum(), "amount", null)
            .stream().map(t -> t.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 100.00 and 100 compare equal.
        assertEquals(0, new BigDecimal("100.00").compareTo(total));
        // the senders stay; each detail row adds a summary row (CK); o2's empty row and p1's row are not allocated
        assertEquals(List.of("o1/p0/100/1|0", "o1/p1/33.33/0|3", "o1/p1/50/1|0", "o1/p2/33.33/0|3", "o1/p3/33.34/0|3",
            "o2/p0/0/1|0"), rows(true));
        // One log count per receiver row written.
        assertEquals(3, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void receiverRowsZeroTheCalculatedMeasureAndTakeTheCkDefaults() {
        seed(Fixtures.withProfit(Fixtures.analysisModel("alc" + DB.genLongId("t_pa_test"), true,
            new String[]{"org", "1", "bos_org"}, new String[]{"period", "1", "bd_period"},
            new String[]{"account", "1", "bd_accountview"}, new String[]{"product", "1", "bd_material"},
            new String[]{"remark", "4"})));
        AnalysisModelTable table = new AnalysisModelTable(model);
        Fixtures.save(table.buildSummaryEntityNum(), "org", org1, "period", period, "product", p0, "remark", "r0",
            "amount", new BigDecimal("100.00"), "qty", BigDecimal.ONE, "profit", new BigDecimal("-100"),
            "datastatus", 0L, "collectstatus", 1L);
        // Each tag joins a product id and a remark text.
        run(rule("1", factor(p1 + ",null", 1, p2 + ",null", 1, p3 + ",x", 1), "product", "remark"), org1);
        // a receiver row carries no part of the sender's profit; a "null" text value takes the CK default ""
        assertEquals(List.of("p1//33.33/0|3", "p2//33.33/0|3", "p3/x/33.34/0|3"), profitRows(table.buildDetailEntityNum()));
        // the summary rows recalculate profit from the amount (no account: not negated)
        assertEquals(List.of("p0/r0/100/-100|0", "p1//33.33/33.33|3", "p2//33.33/33.33|3", "p3/x/33.34/33.34|3"),
            profitRows(table.buildSummaryEntityNum()));
    }

    private List<String> profitRows(String entity) {
        return QueryServiceHelper.query(entity, "product,remark,amount,profit,datastatus", null).stream()
            .map(t -> labels.get(t.getLong("product")) + "/" + t.getString("remark") + "/" + num(t, "amount") + "/"
                + num(t, "profit") + "|" + t.getLong("datastatus"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void periodShareFactorTakesTheBillOfTheRunPeriod() {
        seed();
        sender(org1, p0, "100.00");
        // Only the run period's entries count, giving 1:1:1. The 7 for p1 in period2 is ignored.
        DynamicObject rule = rule("1", periodFactor(period, "C", period + "," + p1, 1, period + "," + p2, 1,
            period + "," + p3, 1, period2 + "," + p1, 7), "product");
        // Tail type 2 gives the same thirds here, since p3 takes the 0.01 in both types.
        rule.set("taildifferencetype", "2");
        run(rule, org1);
        assertEquals(THIRDS, rows(false));
        assertEquals(3, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void shareIndicatorGivesTheReceiversOfTheRunPeriod() {
        seed();
        sender(org1, p0, "100.00");
        // The indicator's value of 10 in period2 plays no part.
        run(rule("2", index(p1, p2, p3), "product"), org1);
        assertEquals(THIRDS, rows(false));
        assertEquals(3, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void shareIndicatorChecksTheRunOrganisationsWhenTheOrgReceiverHasNoValues() {
        seed();
        sender(org2, p0, "100.00");
        // The indicator only holds values for org1, and its createorg is org1. An org receiver run
        // for org2 is refused with the asserted message, and no detail row is written.
        DynamicObject rule = rule("2", index(p1, p2, p3), "org", "product");
        KDBizException e = assertThrows(KDBizException.class, () -> run(rule, org2));
        assertEquals("无访问该指标的权限，请联系管理员。", e.getMessage());
        assertEquals(List.of(), rows(false));
    }

    @Test
    void receiverLimitIncludesOrExcludesReceivers() {
        seed();
        sender(org1, p0, "100.00");
        DynamicObject rule = rule("1", factor(p1, 1, p2, 1, p3, 1), "product");
        // Keeping p1 and p2 splits 100 as 50/50.
        limit(rule, "1", p1, p2);
        run(rule, org1);
        assertEquals(List.of("o1/p1/50/0|3", "o1/p2/50/0|3"), rows(false));

        seed();
        sender(org1, p0, "100.00");
        rule = rule("2", index(p1, p2, p3), "product");
        // Excluding p1 leaves p2 and p3 at 50 each. The fresh seed means rows reads only the new
        // model.
        limit(rule, "0", p1);
        run(rule, org1);
        assertEquals(List.of("o1/p2/50/0|3", "o1/p3/50/0|3"), rows(false));
    }

    @Test
    void relatedGroupSplitsEachSenderOverItsOwnGroup() {
        seed();
        sender(org1, p0, "100.00");
        sender(org2, p0, "40.00");
        DynamicObject rule = rule("1", factor(org1 + "," + p1, 1, org1 + "," + p2, 1, org2 + "," + p2, 1,
            org2 + "," + p3, 3), "org", "product");
        // Grouping by org splits each sender only over factor rows of its own org. o1's 100 goes
        // 1:1 over p1 and p2, giving 50/50. o2's 40 goes 1:3 over p2 and p3, giving 10/30.
        rule.getDynamicObjectCollection("relatedgroupdim").addNew().set("fbasedataid", dim("org").getPkValue());
        run(rule, org1, org2);
        assertEquals(List.of("o1/p1/50/0|3", "o1/p2/50/0|3", "o2/p2/10/0|3", "o2/p3/30/0|3"), rows(false));
    }

    @Test
    void tailDifferenceLandsOnTheReceiverItsTypeNames() {
        // 1.00 split 4:1:1 rounds to 0.67, 0.17 and 0.17, which sums to 1.01. Type 1 takes the
        // 0.01 off the largest share, p1 (0.66). Type 2 takes it off the last receiver, p3 (0.16).
        for (String[] typeAndResult : new String[][]{{"1", "o1/p1/0.66/0|3,o1/p2/0.17/0|3,o1/p3/0.17/0|3"},
            {"2", "o1/p1/0.67/0|3,o1/p2/0.17/0|3,o1/p3/0.16/0|3"}}) {
            seed();
            sender(org1, p0, "1.00");
            DynamicObject rule = rule("1", factor(p1, 4, p2, 1, p3, 1), "product");
            rule.set("taildifferencetype", typeAndResult[0]);
            run(rule, org1);
            assertEquals(Arrays.asList(typeAndResult[1].split(",")), rows(false), "type " + typeAndResult[0]);
        }
    }

    @Test
    void periodFactorNotAuditedOrMissingForThePeriodIsRefused() {
        seed();
        sender(org1, p0, "100.00");
        // A period bill in status "B" is refused with a message naming the factor number and the
        // run period.
        DynamicObject unaudited = periodFactor(period, "B", period + "," + p1, 1);
        KDBizException e = assertThrows(KDBizException.class, () -> run(rule("1", unaudited, "product"), org1));
        assertEquals("分摊因子：" + unaudited.getString("number") + "的2026-1的期间因子值不是已审核状态，请审核完成后再重新执行。",
            e.getMessage());

        // A factor with a bill only for period2 is refused with a different message, and neither
        // run writes detail rows.
        DynamicObject otherPeriod = periodFactor(period2, "C", period2 + "," + p1, 1);
        e = assertThrows(KDBizException.class, () -> run(rule("1", otherPeriod, "product"), org1));
        assertEquals("请维护分摊因子：" + otherPeriod.getString("number") + "的2026-1的期间因子值。", e.getMessage());
        assertEquals(List.of(), rows(false));
    }
}
