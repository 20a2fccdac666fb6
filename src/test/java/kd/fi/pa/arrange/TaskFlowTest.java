/*
 * Runs process instances end to end and checks ExecutorFactory and the executor chosen for each
 * node type. flow stores a February instance for both organisations, with a fetch node over share
 * factors followed by an end node. TaskScheduleStartExecutor starts the instance, and awaitEnd
 * polls the node log until it leaves state 1. The static fields set up in seed are shared by all
 * tests, while each test creates its own factors and instance.
 */
package kd.fi.pa.arrange;

import static org.junit.jupiter.api.Assertions.*;
import static kd.fi.pa.enums.TaskNodeTypeEnum.END;

import java.io.*;
import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.arrange.task.*;
import kd.fi.pa.arrangement.model.tasknode.*;
import kd.fi.pa.conf.JoinTableDTO;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/** February flows (fetch node, end node) over factors summing sales qty by org: org1 10 Jan, 5 Feb; org2 7 Feb. */
class TaskFlowTest {

    /**
     * The source entity of the sales rows that the fetch function reads.
     */
    private static final String SALE = "pa_tst_jtsale";
    private static long feb, org1, org2;
    private static DynamicObject dimOrg;
    private static String function;

    @BeforeAll
    static void seed() {
        // This creates two monthly periods, and index 1 is February, the flow's period.
        List<DynamicObject> periods = Fixtures.periods(2036, 2);
        feb = periods.get(1).getLong("id");
        org1 = Fixtures.org("tf1").getLong("id");
        org2 = Fixtures.org("tf2").getLong("id");
        dimOrg = Fixtures.save("pa_dimension", "number", "tforg", "dimensiontype", "1");
        DynamicObject dimPeriod = Fixtures.save("pa_dimension", "number", "tfperiod", "dimensiontype", "1");
        // Three tfP rows: org1 sold 10 in January and 5 in February, and org2 sold 7 in February.
        for (Object[] sale : new Object[][]{{org1, periods.get(0), 10}, {org1, feb, 5}, {org2, feb, 7}}) {
            Fixtures.save(SALE, "org", sale[0], "product", "tfP", "period", sale[1], "qty", new BigDecimal(sale[2] + ""));
        }
        JoinTableDTO dto = new JoinTableDTO();
        dto.setPeriodMatchscope("0");
        dto.setPeriodDimensionId(dimPeriod.getPkValue());
        // The org dimension maps to SALE.org and the period dimension to SALE.period, while the
        // measure maps to SALE.qty.
        put(dto, "entryentitydimension", new String[]{"dimension.id", "mapbill.id", "billfieldv"},
                new Object[]{dimOrg.getPkValue(), SALE, "org"}, new Object[]{dimPeriod.getPkValue(), SALE, "period"});
        put(dto, "entryentitymeasure", new String[]{"measuremapbill.id", "measuremapbillfieldv"}, new Object[]{SALE, "qty"});
        put(dto, "entryentityfilter", new String[]{"bill.id", "filter_tag"}, new Object[]{SALE,
                "{\"filterRow\":[{\"fieldName\":\"product\",\"compareType\":\"0\",\"value\":[{\"value\":\"tfP\"}]}]}"});
        // The DTO is stored as JSON, which each factor then uses as its functiontag.
        function = SerializationUtils.toJsonString(dto);
    }

    @Test
    void fetchNodeOverSevenFactors_completesAndEndNodeClosesInstance() throws Exception {
        List<Long> factors = factors(6);
        long period = factor("2", function);
        // The period factor is inserted at index 3 among six type-1 factors, making seven in all.
        factors.add(3, period);
        long instance = flow(factors);
        // The nodes finish after start returns, which is why awaitEnd polls the logs.
        new TaskScheduleStartExecutor(instance).start();
        assertEquals("2", awaitEnd(instance, "end").getString("executestate"));
        // batchno holds a percentage, here 100% once all seven factors are done.
        assertEquals(List.of("2", "100%", "100%"), fields(log(instance, "fetch"), "executestate", "progress", "batchno"));
        assertEquals("2", status(instance));
        for (long id : factors) {
            // The type-1 factors sum both months: org1 gets 10 + 5 = 15, and org2 gets 7.
            if (id != period) {
                assertEquals(Map.of(org1 + "", 15, org2 + "", 7), values(load(id)));
            }
        }
        // The period factor has a single row for February, and its bill holds only February sales,
        // 5 and 7, keyed "period,org".
        DynamicObject row = load(period).getDynamicObjectCollection("shareperiodentry").get(0);
        assertEquals(List.of(feb, "C"), fields(row, "shareperiodperiod_id", "shareperiodstatus"));
        assertEquals(Map.of(feb + "," + org1, 5, feb + "," + org2, 7),
                values(BusinessDataServiceHelper.loadSingle(row.get("shareperiodid"), "pa_sharefactor_period")));
    }

    @Test
    void failingFactor_endsNodeFailedWithOperationMessage() throws Exception {
        List<Long> factors = factors(6);
        long bad = factor("1", null);
        // The factor without a function is added last, as the seventh of seven.
        factors.add(bad);
        long instance = flow(factors);
        new TaskScheduleStartExecutor(instance).start();
        // A batchno of 71% is 5 of the 7 factors (5/7 ≈ 71.4%), the ones whose group committed.
        assertEquals(List.of("3", "分摊因子" + load(bad).getString("number") + "未设置取数函数。", "71%"),
                fields(awaitEnd(instance, "fetch"), "executestate", "message", "batchno"));
        // group 1 kept, group 2 rolled back
        assertEquals(2, values(load(factors.get(0))).size());
        // Index 5 is in the failing factor's group, so its values are gone even though it has a
        // function.
        assertEquals(0, values(load(factors.get(5))).size());
        // A failed node passes nothing on, so there is no end log and the instance status stays
        // null.
        assertNull(log(instance, "end"));
        assertNull(status(instance));
    }

    @Test
    void createExecutor_rebuildsTheNodeFromItsLog() throws Exception {
        // This instance's nodes are never started; only the end node is run, by hand.
        long instance = flow(factors(1));
        ProcessNode end = new ProcessNode("end", null, null, null, END, null, null);
        end.setInstanceId(instance);
        // getNodeLog builds a new log row for the node, which is saved so that createExecutor can
        // find it by id.
        DynamicObject nodeLog = ProcessNode.getNodeLog(end);
        SaveServiceHelper.save(nodeLog);
        AbstractTaskExecutor executor = ExecutorFactory.createExecutor(nodeLog.getLong("id"));
        assertInstanceOf(EndTaskExecutor.class, executor);
        ProcessNode node = executor.getProcessNode();
        assertEquals(List.of("end", nodeLog.getPkValue()), List.of(node.getNodeId(), node.getNodeLogId()));
        // Running the executor directly is synchronous, so its log and the instance status can be
        // checked at once.
        executor.run();
        assertEquals(List.of("2", "100%"), fields(BusinessDataServiceHelper.loadSingle(nodeLog.getPkValue(), "pa_nodelog"),
                "executestate", "progress"));
        assertEquals("2", status(instance));
    }

    @Test
    void eachNodeTypeGetsItsExecutor_andTheStartNodeNone() {
        // START, DATA_FETCH, DATA_CHECK, BUSINESS_RULE, RULE_GROUP, SHARE_FACTOR, END
        List<Class<?>> expected = Arrays.asList(null, DataSyncTaskExecutor.class, DataCheckExecutor.class,
                RuleTaskExecutor.class, RuleTaskExecutor.class, ShareFactorFetchExecutor.class, EndTaskExecutor.class);
        // The expected list follows the declaration order of TaskNodeTypeEnum.values(), with null
        // for START.
        assertEquals(expected, Arrays.stream(TaskNodeTypeEnum.values()).map(type -> new ProcessNode("n", null, null,
                null, type, null, null).getTaskExecutor(null)).map(e -> e == null ? null : e.getClass()).collect(Collectors.toList()));
    }

    @Test
    void missingNodeLog_isRefused() {
        // A fresh id that no node log has, so the lookup fails.
        long id = DB.genLongId("t_pa_nodelog");
        KDBizException e = assertThrows(KDBizException.class, () -> ExecutorFactory.createExecutor(id));
        assertEquals("流程节点不存在，请联系管理员。 节点Id : " + id, e.getMessage());
    }

    /**
     * The entry's column names and its rows are kept in two parallel maps of the DTO.
     */
    private static void put(JoinTableDTO dto, String entry, String[] rowMeta, Object[]... rows) {
        dto.getRowMetaMap().put(entry, rowMeta);
        dto.getDatasMap().put(entry, List.of(rows));
    }

    private static List<Long> factors(int count) {
        return IntStream.range(0, count).mapToObj(i -> factor("1", function)).collect(Collectors.toList());
    }

    /**
     * Type "2" is the period factor in these tests, and the DB-generated id keeps each number
     * unique.
     */
    private static long factor(String type, String functionTag) {
        DynamicObject factor = Fixtures.save("pa_sharefactor", "number", "tf" + DB.genLongId("t"), "factortype", type,
                "functiontag", functionTag);
        // Org is the factor's only dimension, so values are keyed by org id, or by period and org
        // on a period bill.
        factor.getDynamicObjectCollection("dimension").addNew().set("fbasedataid", dimOrg);
        SaveServiceHelper.save(factor);
        return factor.getLong("id");
    }

    /** A stored February flow of both organisations: fetch over the factors, then end. */
    private static long flow(List<Long> factorIds) throws IOException {
        ShareFactorTaskNode fetch = new ShareFactorTaskNode("fetch", "Fetch");
        // LinkedHashSet keeps the factors in list order, which the group split relies on.
        fetch.setShareFactorIds(new LinkedHashSet<>(factorIds));
        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("pa_processinstance");
        instance.set("period", feb);
        for (long org : new long[]{org1, org2}) {
            instance.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        }
        DynamicObject row = instance.getDynamicObjectCollection("nodeentry").addNew();
        // A node is stored as a Base64 Java-serialized TaskNode, and nextnodeids links fetch to
        // end.
        row.set("tasknode_tag", stored(fetch));
        row.set("nextnodeids", "end");
        row = instance.getDynamicObjectCollection("nodeentry").addNew();
        row.set("tasknode_tag", stored(new TaskNode("end", END.getCode(), "End")));
        SaveServiceHelper.save(instance);
        return instance.getLong("id");
    }

    private static String stored(TaskNode node) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(node);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static List<Object> fields(DynamicObject o, String... names) {
        return Arrays.stream(names).map(o::get).collect(Collectors.toList());
    }

    /**
     * The status stays null until the end node completes the instance.
     */
    private static String status(long instance) {
        return BusinessDataServiceHelper.loadSingle(instance, "pa_processinstance").getString("status");
    }

    private static DynamicObject load(long factor) {
        return BusinessDataServiceHelper.loadSingle(factor, "pa_sharefactor");
    }

    /**
     * This returns null while the node has no log yet, which awaitEnd relies on.
     */
    private static DynamicObject log(long instance, String nodeId) {
        return BusinessDataServiceHelper.loadSingle("pa_nodelog", "",
                new QFilter[]{new QFilter("instance", "=", instance), new QFilter("nodeid", "=", nodeId)});
    }

    /**
     * The loop tries 200 times at 50 ms, about 10 s; fail throws, so its return never yields a
     * value.
     */
    private static DynamicObject awaitEnd(long instance, String nodeId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DynamicObject log = log(instance, nodeId);
            if (log != null && !"1".equals(log.getString("executestate"))) {
                return log;
            }
            Thread.sleep(50);
        }
        return fail(nodeId);
    }

    /** value_pks_tag to value of a factor's or a period bill's value entry. */
    private static Map<String, Integer> values(DynamicObject bill) {
        // toMap throws on a duplicate value_pks_tag, and intValue drops any fraction.
        return bill.getDynamicObjectCollection("share_factor_entry").stream().collect(Collectors.toMap(
                r -> r.getString("value_pks_tag"), r -> r.getBigDecimal("value").intValue()));
    }
}
