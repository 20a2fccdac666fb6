/*
 * Tests PAComputeRuleHelper in two ways. The first test goes from a dimension lookup, through the
 * entry of a registered test form, to a map of value lists per dimension, then back into a fresh
 * data model and through JSON. The second test reads a compute rule's condition scope when one
 * dimension appears twice.
 */
package kd.fi.pa.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.Dimension;

class PAComputeRuleHelperTest {

    /**
     * The model number carries a newly generated id, and JUnit creates one test instance per test
     * method, so each test gets an analysis model of its own.
     */
    private final DynamicObject model = Fixtures.analysisModel("CH" + DB.genLongId("t_pa_analysismodel"), false);

    @Test
    void dimensionEntryRowsGoToValueListsAndBackIntoADataModel() {
        // The unknown name "nosuch" gives null at its position, so the list keeps the length and
        // order of the names. The next line drops it.
        List<Dimension> dims = PAComputeRuleHelper.getDimensionList((Long) model.getPkValue(),
            Arrays.asList("product", "nosuch", "org"));
        assertNull(dims.get(1));
        dims = Arrays.asList(dims.get(0), dims.get(2));

        // A form whose entry has one field per dimension.
        EntityMetadataCache.register("{\"entity\": \"pa_tst_dimscope\", \"entries\": [{\"name\": \"dimentry\", \"fields\": ["
            + "{\"name\": \"product\", \"type\": \"basedata\", \"entity\": \"bd_material\"},"
            + "{\"name\": \"org\", \"type\": \"basedata\", \"entity\": \"bos_org\"}]}]}");
        // The entry gets two rows: material P1 with org O1, and material P2 with org O2.
        DynamicObjectCollection entry = BusinessDataServiceHelper.newDynamicObject("pa_tst_dimscope")
            .getDynamicObjectCollection("dimentry");
        for (String n : new String[]{"1", "2"}) {
            DynamicObject row = entry.addNew();
            row.set("product", Fixtures.save("bd_material", "number", "P" + n));
            row.set("org", Fixtures.org("O" + n));
        }

        // The map keys depend on the dimension. Product values are material numbers under
        // "product.number", while org values are org ids under "org".
        Map<String, List<Object>> values = PAComputeRuleHelper.dimEntryToMap(dims, entry);
        assertEquals(Arrays.asList("P1", "P2"), values.get("product.number"));
        assertEquals(Arrays.asList(entry.get(0).get("org_id"), entry.get(1).get("org_id")), values.get("org"));

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("pa_tst_dimscope");
        // Writes the values back into target's dimentry one row per list index, so row 0 has O1
        // and row 1 has P2.
        PAComputeRuleHelper.buildDimEntryFromMap(dims, values, new DataModel(target), "dimentry");
        DynamicObjectCollection rows = target.getDynamicObjectCollection("dimentry");
        assertEquals(2, rows.size());
        assertEquals("P2", rows.get(1).getString("product.number"));
        assertEquals("O1", rows.get(0).getString("org.number"));

        // A rule's scope tag is such a map as JSON.
        assertEquals(values.get("org"), PAComputeRuleHelper.fromJsonDimension(SerializationUtils.toJsonString(values)).get("org"));
        assertTrue(PAComputeRuleHelper.fromJsonDimension("").isEmpty());
    }

    @Test
    void duplicateConditionDimensionKeepsTheFirstRow() {
        // The rule has two IN conditions on org, first ids 1 and 2 and then id 3, plus an
        // IS_NOTNULL condition on product with an empty value. The scope should keep only the
        // first org list and give product an empty list, which makes two keys.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_computerule");
        rule.set("analysismodel", model);
        rule.set("isconditionscope", true);
        Fixtures.computeRuleCondition(rule, "org", FilterConditionEnum.IN.getCode(), "{\"id\": [1, 2]}");
        Fixtures.computeRuleCondition(rule, "org", FilterConditionEnum.IN.getCode(), "{\"id\": [3]}");
        Fixtures.computeRuleCondition(rule, "product", FilterConditionEnum.IS_NOTNULL.getCode(), "");

        Map<String, List<Object>> scope = PAComputeRuleHelper.getScopeMap(rule);

        assertEquals(Arrays.asList(1L, 2L), scope.get("org"));
        assertEquals(Collections.emptyList(), scope.get("product"));
        assertEquals(2, scope.size());
    }
}
