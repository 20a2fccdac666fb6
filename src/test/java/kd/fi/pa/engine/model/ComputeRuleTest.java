/*
 * Verifies how ComputeRule.createModel loads a saved pa_computerule: its result measure, its
 * computed dimensions, and the per-dimension scope. Without condition scope, the dimensions come
 * from the computedimension rows and the scope from the JSON scope tag. With condition scope, the
 * condition rows decide both.
 */
package kd.fi.pa.engine.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.Dimension;

class ComputeRuleTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own model, numbered by a freshly
     * generated id.
     */
    private final DynamicObject model = Fixtures.analysisModel("CR" + DB.genLongId("t_pa_analysismodel"), false);

    /**
     * Looks up the dimension id by dimension number; get() throws if the model has no such
     * dimension.
     */
    private Object dimId(String number) {
        return model.getDynamicObjectCollection("dimension_entry").stream()
            .filter(r -> number.equals(r.getString("dimension.number"))).findFirst().get().get("dimension_id");
    }

    /** A rule computing on product and org, its result measure the model's first. */
    private DynamicObject newRule(boolean conditionScope) {
        DynamicObject rule = Fixtures.save("pa_computerule", "number", "R1", "analysismodel", model,
            "isconditionscope", conditionScope, "resultmeasure", model.get("measure_entry.measure"));
        rule.getDynamicObjectCollection("computedimension").addNew().set("fbasedataid", dimId("product"));
        rule.getDynamicObjectCollection("computedimension").addNew().set("fbasedataid", dimId("org"));
        return rule;
    }

    /**
     * Saves first, then reloads by primary key, so the ComputeRule sees only what was persisted.
     */
    private static ComputeRule load(DynamicObject rule) {
        SaveServiceHelper.save(rule);
        return (ComputeRule) new ComputeRule().createModel((Long) rule.getPkValue());
    }

    private static List<String> numbers(ComputeRule rule) {
        return rule.getDimensionList().stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    @Test
    void ruleWithoutConditionScopeTakesItsDimensionsAndScopeTag() {
        DynamicObject rule = newRule(false);
        // Product ids become Long values. The org strings "100", "100", "200" are parsed and
        // deduplicated to 100 and 200 for the org scope list.
        rule.set("computedimensionscope_tag", "{\"product\": [11, 12, 13], \"org\": [\"100\", \"100\", \"200\"]}");

        ComputeRule computeRule = load(rule);

        assertEquals("amount", computeRule.getResultMeasure().getString("number"));
        assertEquals(Arrays.asList("product", "org"), numbers(computeRule));
        assertEquals(Arrays.asList(dimId("product"), dimId("org")), computeRule.getDimensionIdList());
        assertEquals(Arrays.asList(11L, 12L, 13L), computeRule.getComputeDimensionScope().get("product"));
        assertEquals(Arrays.asList(100L, 200L), computeRule.getOrgScopeList());
    }

    @Test
    void conditionScopeReplacesTheDimensionsAndOnlyInCarriesValues() {
        DynamicObject rule = newRule(true);
        // Period takes the ALL condition with empty text, so its scope is an empty list; product
        // takes IN, whose ids 11 and 12 become the scope and whose numbers are not carried over.
        Fixtures.computeRuleCondition(rule, "period", FilterConditionEnum.ALL.getCode(), "");
        Fixtures.computeRuleCondition(rule, "product", FilterConditionEnum.IN.getCode(),
            "{\"id\": [11, 12], \"number\": [\"P1\", \"P2\"]}");

        ComputeRule computeRule = load(rule);

        // The condition rows replace the computedimension rows (product, org), so the dimension
        // list becomes period and product.
        assertEquals(Arrays.asList("period", "product"), numbers(computeRule));
        Map<String, List<Object>> scope = computeRule.getComputeDimensionScope();
        assertEquals(Arrays.asList(11L, 12L), scope.get("product"));
        assertEquals(Collections.emptyList(), scope.get("period"));
        // With no organisation condition the scope gets an empty organisation list.
        assertEquals(Collections.emptyList(), scope.get("org"));
        assertEquals(Collections.emptyList(), computeRule.getOrgScopeList());
    }
}
