/*
 * Tests ShareFactorHelper.buildFactorFromFunction, which fetches share factor values through a
 * fetch function. The function JSON maps factor dimensions to bill fields, takes qty as the
 * measure, filters the sales bill and joins it to products. seed saves one set of periods, orgs,
 * dimensions and bills for the whole class. Each test builds a function with function(), runs it
 * through fetch() and compares the returned rows, keyed by value_pks_tag, with expected sums.
 * Period factors put the period first in each key, while fixed factors leave it out.
 */
package kd.fi.pa.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.conf.JoinTableDTO;
import kd.fi.pa.conf.JoinTableRelation;
import kd.fi.pa.enums.ShareFactorTypeEnum;

/**
 * A fetch function over two test bills: sales (org, product, date, period, qty) joined on product
 * to products (product, group); dimensions org and group, measure qty, plus a period dimension.
 */
class ShareFactorHelperTest {

    private static final String SALE = "pa_tst_jtsale";
    private static final String PROD = "pa_tst_jtprod";
    private static final String FIXED = ShareFactorTypeEnum.FIXED.getCode();
    private static final String PERIOD = ShareFactorTypeEnum.PERIOD.getCode();

    /**
     * This filter scheme on the sales bill keeps rows with qty under 200, so the 300 sale never
     * counts.
     */
    private static final String QTY_UNDER_200 =
            "{\"filterRow\": [{\"fieldName\": \"qty\", \"compareType\": \"4\", \"value\": [{\"value\": 200}]}]}";

    private static List<DynamicObject> periods;
    private static Object org1;
    private static Object org2;
    private static DynamicObject dimOrg;
    private static DynamicObject dimGroup;
    private static DynamicObject dimPeriod;

    @BeforeAll
    static void seed() {
        // Six periods of 2031, where periods.get(n) is month n + 1, and sale() picks its period by
        // month the same way.
        periods = Fixtures.periods(2031, 6);
        org1 = Fixtures.org("jt1").getPkValue();
        org2 = Fixtures.org("jt2").getPkValue();
        // Org and period are saved with dimensiontype 1 and group with 4. In the row JSON, the org
        // and period appear as DATABASE and the group as OTHER.
        dimOrg = Fixtures.save("pa_dimension", "number", "jtorg", "name", "jtorg", "dimensiontype", "1");
        dimGroup = Fixtures.save("pa_dimension", "number", "jtgroup", "name", "jtgroup", "dimensiontype", "4");
        dimPeriod = Fixtures.save("pa_dimension", "number", "jtperiod", "name", "jtperiod", "dimensiontype", "1");
        Fixtures.save(PROD, "product", "jtP1", "productgroup", "jtG1");
        Fixtures.save(PROD, "product", "jtP2", "productgroup", "jtG2");
        // Sums per org and group before any scope: org1 G1 has 10 (Jan), 5 (Feb) and 2 (May), and
        // org1 G2 has 7 (Feb). org2 G2 has 6 (Apr) and org2 G1 has 4 (May), while the jtP9 and 300
        // rows never count.
        sale(org1, "jtP1", 1, Fixtures.date(2031, 1, 15), "10");
        sale(org1, "jtP1", 2, Fixtures.date(2031, 2, 10), "5");
        sale(org1, "jtP2", 2, Fixtures.date(2031, 2, 20), "7");
        // No product row: the join drops it.
        sale(org1, "jtP9", 2, Fixtures.date(2031, 2, 21), "100");
        // Left out by the sales bill's filter scheme (qty < 200).
        sale(org1, "jtP1", 2, Fixtures.date(2031, 2, 25), "300");
        sale(org2, "jtP2", 4, Fixtures.date(2031, 4, 1), "6");
        sale(org2, "jtP1", 5, Fixtures.date(2031, 5, 3), "4");
        // Evening of the period's last day: still inside the period by date.
        sale(org1, "jtP1", 5, new Date(Fixtures.date(2031, 5, 31).getTime() + 18 * 3600_000L), "2");
    }

    @Test
    void buildFactorFromFunction_periodAndFixedFactors() {
        // Scope 0 on the period field in February gives only the 5 and 7 rows, since jtP9 has no
        // product and 300 fails the filter.
        Object p2 = periods.get(1).getPkValue();
        DynamicObjectCollection rows = fetch(PERIOD, function("0", "period", null), (Long) p2);
        assertEquals(expect(key(p2, org1, "jtG1"), "5", key(p2, org1, "jtG2"), "7"), values(rows));
        // The jtG1 row's dimension JSON lists period, org and group in that order, each carrying
        // the row's value.
        DynamicObject row = rows.stream().filter(r -> r.getString("value_pks_tag").endsWith("jtG1")).findFirst().get();
        assertEquals(List.of(Map.of("number", "period", "dimensionType", "DATABASE", "value", p2),
                Map.of("number", "jtorg", "dimensionType", "DATABASE", "value", org1),
                Map.of("number", "jtgroup", "dimensionType", "OTHER", "value", "jtG1")),
                SerializationUtils.fromJsonString(row.getString("dimensionjson_tag"), List.class));

        // A fixed factor takes the function's own period (May, by date) and carries no period.
        DynamicObjectCollection fixed = fetch(FIXED, function("0", "bizdate", periods.get(4).getPkValue()), null);
        // May by date gives org1 the 2 from the 31 May evening row and org2 its 4; org2's April
        // row stays out.
        assertEquals(expect(key(org1, "jtG1"), "2", key(org2, "jtG1"), "4"), values(fixed));
        // There are only two entries, org and group, and no period.
        assertEquals(2, SerializationUtils.fromJsonString(fixed.get(0).getString("dimensionjson_tag"), List.class).size());
    }

    @ParameterizedTest
    @CsvSource({"0,bizdate", "1,bizdate", "1,period", "3,bizdate", "3,period"})
    void periodMatchScopes_byDateAndByPeriodField(String scope, String field) {
        // Every case fetches May (p5). A scope's bizdate and period variants must agree, so the
        // 18:00 row on 31 May counts the same by date as by period field.
        Object p5 = periods.get(4).getPkValue();
        Map<String, String> expected;
        if ("0".equals(scope)) {
            // Scope 0 covers May only.
            expected = expect(key(p5, org1, "jtG1"), "2", key(p5, org2, "jtG1"), "4");
        } else if ("1".equals(scope)) {
            // Scope 1 covers January to May, so org1 G1 sums 10 + 5 + 2 = 17.
            expected = expect(key(p5, org1, "jtG1"), "17", key(p5, org1, "jtG2"), "7",
                    key(p5, org2, "jtG1"), "4", key(p5, org2, "jtG2"), "6");
        } else {
            // Scope 3 covers April and May, so org2 G2's April 6 is included, but February's rows
            // and January's 10 are not.
            expected = expect(key(p5, org1, "jtG1"), "2", key(p5, org2, "jtG1"), "4", key(p5, org2, "jtG2"), "6");
        }
        assertEquals(expected, values(fetch(PERIOD, function(scope, field, null), (Long) p5)));
    }

    @Test
    void periodDimensionWithoutMapping_isRefused() {
        // With periodField null, no bill field maps to the period dimension, and a period factor
        // refuses that with this message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> fetch(PERIOD, function("0", null, null), (Long) periods.get(1).getPkValue()));
        assertEquals("“取数函数”的维度映射，“期间”未配置映射关系。", e.getMessage());
    }

    private static void sale(Object org, String product, int month, Date bizdate, String qty) {
        // The period comes from the month argument independently of bizdate, so date-based and
        // field-based scopes read different columns of the same row.
        Fixtures.save(SALE, "org", org, "product", product, "bizdate", bizdate,
                "period", periods.get(month - 1).getPkValue(), "qty", new BigDecimal(qty));
    }

    /** The function JSON; a null periodField leaves the period dimension unmapped. */
    private static String function(String scope, String periodField, Object periodPk) {
        // A period pk is given only for the fixed factor; period factors pass their period to
        // fetch instead.
        JoinTableDTO dto = new JoinTableDTO();
        dto.setPeriodMatchscope(scope);
        dto.setPeriodPkvalue(periodPk);
        dto.setPeriodDimensionId(dimPeriod.getPkValue());
        List<Object[]> dims = new ArrayList<>();
        dims.add(new Object[]{dimOrg.getPkValue(), SALE, "org"});
        dims.add(new Object[]{dimGroup.getPkValue(), PROD, "productgroup"});
        if (periodField != null) {
            dims.add(new Object[]{dimPeriod.getPkValue(), SALE, periodField});
        }
        // Each entry row lines up with its rowMeta names, here dimension id, bill and field; the
        // measure and filter entries follow the same pattern.
        put(dto, "entryentitydimension", new String[]{"dimension.id", "mapbill.id", "billfieldv"}, dims);
        put(dto, "entryentitymeasure", new String[]{"measuremapbill.id", "measuremapbillfieldv"},
                List.<Object[]>of(new Object[]{SALE, "qty"}));
        // PROD has a filter entry with no filter JSON.
        put(dto, "entryentityfilter", new String[]{"bill.id", "filter_tag"},
                List.of(new Object[]{SALE, QTY_UNDER_200}, new Object[]{PROD, null}));
        JoinTableRelation relation = new JoinTableRelation();
        // There is one join, sales.product to products.product. The group value comes from the
        // joined product row, so a sale without a product row yields nothing.
        relation.setRowMeta(new String[]{"leftbill.id", "leftfieldv", "rightbill.id", "rightfieldv"});
        relation.setDatas(List.<Object[]>of(new Object[]{SALE, "product", PROD, "product"}));
        dto.setJointablerelationv(SerializationUtils.toJsonString(relation));
        return SerializationUtils.toJsonString(dto);
    }

    private static void put(JoinTableDTO dto, String entry, String[] rowMeta, List<Object[]> rows) {
        // The column names and the rows go under the same entry key.
        dto.getRowMetaMap().put(entry, rowMeta);
        dto.getDatasMap().put(entry, rows);
    }

    private static DynamicObjectCollection fetch(String factorType, String function, Long period) {
        // An unsaved factor whose only dimensions are org and group; the period comes from the
        // factor type and the function, not from this list.
        DynamicObject factor = BusinessDataServiceHelper.newDynamicObject("pa_sharefactor");
        factor.set("factortype", factorType);
        for (DynamicObject dim : new DynamicObject[]{dimOrg, dimGroup}) {
            factor.getDynamicObjectCollection("dimension").addNew().set("fbasedataid", dim);
        }
        return ShareFactorHelper.buildFactorFromFunction(factor, function, factorType, period);
    }

    /** value_pks_tag to value, for comparing. */
    private static Map<String, String> values(DynamicObjectCollection rows) {
        // Duplicate keys merge as a + b, so a repeated key fails the comparison rather than
        // vanishing; stripTrailingZeros makes 5.00 read as 5.
        return rows.stream().collect(Collectors.toMap(r -> r.getString("value_pks_tag"),
                r -> r.getBigDecimal("value").stripTrailingZeros().toPlainString(), (a, b) -> a + "+" + b, TreeMap::new));
    }

    private static Map<String, String> expect(String... keyValues) {
        // Reads pairs of key and value into a sorted map, matching values(), so failure messages
        // list keys in the same order.
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String key(Object... parts) {
        // Joins the parts with commas in the layout value_pks_tag is expected to have: period
        // first for period factors, then org and group.
        return Stream.of(parts).map(String::valueOf).collect(Collectors.joining(","));
    }
}
