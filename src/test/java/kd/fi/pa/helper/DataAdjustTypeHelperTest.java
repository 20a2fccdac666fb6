/*
 * Tests DataAdjustTypeHelper against an adjustment model. queryModelSetting reads an adjust type's
 * entry for one model into a DataAdjustTypeDTO. getConditionQFilter turns that entry's stored
 * filter JSON into a QFilter over the model's detail entity. Each test makes a fresh model with
 * its tables and an adjust type carrying CONDITION or a blank filter. It then checks the results
 * against saved detail rows, or against a model id the type has no entry for.
 */
package kd.fi.pa.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

class DataAdjustTypeHelperTest {

    /** channel in (A, B) and (amount > 50 or bizdate >= 2026-03-01). */
    private static final String CONDITION = "{\"filterRow\": ["
        + "{\"fieldName\": \"channel\", \"compareType\": \"6\", \"value\": [{\"value\": \"A\"}, {\"value\": \"B\"}]},"
        + "{\"fieldName\": \"amount\", \"compareType\": \"2\", \"value\": [{\"value\": \"50\"}], \"leftBracket\": \"(\","
        + " \"logic\": \"1\"},"
        + "{\"fieldName\": \"bizdate\", \"compareType\": \"3\", \"value\": [{\"value\": \"2026-03-01\"}],"
        + " \"rightBracket\": \")\"}]}";

    @Test
    void queryModelSettingReadsTheModelsEntry() {
        DynamicObject model = model();
        long type = Fixtures.adjustType(model, CONDITION);
        long id = (Long) model.getPkValue();
        DataAdjustTypeDTO dto = DataAdjustTypeHelper.queryModelSetting(type, id);
        assertEquals(List.of(Fixtures.dimension(model, "bizdate").getPkValue()), dto.getPriorDimensions());
        assertEquals(List.of(Fixtures.dimension(model, "remark").getPkValue()), dto.getHideDim());
        assertEquals(List.of(Fixtures.measure(model, "qty").getPkValue()), dto.getPriorMeasures());
        assertEquals(CONDITION, dto.getDataFilter());
        assertEquals("check", dto.getCheckConditionDesc());

        // id + 1 is a model the type has no entry for. The DTO still comes back, with empty lists
        // and a null filter.
        DataAdjustTypeDTO other = DataAdjustTypeHelper.queryModelSetting(type, id + 1);
        assertTrue(other.getPriorDimensions().isEmpty() && other.getPriorMeasures().isEmpty());
        assertNull(other.getDataFilter());
    }

    @Test
    void conditionFilterSelectsTheDetailRows() {
        DynamicObject model = model();
        long type = Fixtures.adjustType(model, CONDITION);
        long id = (Long) model.getPkValue();
        // Detail rows go into the model's detail entity, whose number AnalysisModelTable builds
        // from the model.
        String detail = new AnalysisModelTable(model).buildDetailEntityNum();
        // Worked through CONDITION: r1 passes on channel A with amount 100 > 50, and r2 on channel
        // B with the 5 March date. The B row of 10 on 10 January fails both bracketed parts, and
        // the C row fails the channel test.
        long r1 = detail(detail, "A", "100", Fixtures.date(2026, 1, 10));
        long r2 = detail(detail, "B", "10", Fixtures.date(2026, 3, 5));
        detail(detail, "B", "10", Fixtures.date(2026, 1, 10));
        detail(detail, "C", "100", Fixtures.date(2026, 3, 5));

        // With a null entity the helper finds the detail entity itself, and naming it explicitly
        // gives the same rows.
        QFilter derived = DataAdjustTypeHelper.getConditionQFilter(null, type, id);
        assertEquals(Set.of(r1, r2), ids(detail, derived));
        QFilter given = DataAdjustTypeHelper.getConditionQFilter(detail, type, id);
        assertEquals(Set.of(r1, r2), ids(detail, given));

        // a given entity is the one the condition's fields are looked up in
        assertThrows(KDBizException.class, () -> DataAdjustTypeHelper.getConditionQFilter("bos_org", type, id));
    }

    @Test
    void blankConditionOrMissingIdsGiveNoFilter() {
        DynamicObject model = model();
        // A filter of one space counts as no condition.
        long type = Fixtures.adjustType(model, " ");
        long id = (Long) model.getPkValue();
        // A blank filter, type id 0 and a model without the type each yield null, so callers must
        // read null as no filter.
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, type, id));
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, 0L, id));
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, type, id + 1));
    }

    private static DynamicObject model() {
        // nanoTime keeps the model number unique, and analysisModelTables creates the tables the
        // detail rows are saved into.
        DynamicObject model = Fixtures.adjustModel("dat" + System.nanoTime());
        Fixtures.analysisModelTables(model);
        return model;
    }

    private static long detail(String entity, String channel, String amount, Object bizdate) {
        // CONDITION reads only channel, amount and bizdate, while remark gets a fixed value.
        return (Long) Fixtures.save(entity, "channel", channel, "amount", new BigDecimal(amount),
            "bizdate", bizdate, "remark", "r").getPkValue();
    }

    private static Set<Object> ids(String entity, QFilter filter) {
        // Loads by the filter under test and keeps only primary keys, so the checks compare id
        // sets regardless of order.
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}))
            .map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }
}
