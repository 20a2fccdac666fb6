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
import kd.fi.pa.dynamicEntry.SmallModel;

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
        SmallModel m = new SmallModel("dat" + System.nanoTime(), true).withAdjustType(CONDITION);
        DataAdjustTypeDTO dto = DataAdjustTypeHelper.queryModelSetting(m.adjustTypeId(), m.id());
        assertEquals(List.of(m.dims.get("bizdate").getPkValue()), dto.getPriorDimensions());
        assertEquals(List.of(m.dims.get("remark").getPkValue()), dto.getHideDim());
        assertEquals(List.of(m.measures.get("qty").getPkValue()), dto.getPriorMeasures());
        assertEquals(CONDITION, dto.getDataFilter());
        assertEquals("check", dto.getCheckConditionDesc());

        DataAdjustTypeDTO other = DataAdjustTypeHelper.queryModelSetting(m.adjustTypeId(), m.id() + 1);
        assertTrue(other.getPriorDimensions().isEmpty() && other.getPriorMeasures().isEmpty());
        assertNull(other.getDataFilter());
    }

    @Test
    void conditionFilterSelectsTheDetailRows() {
        SmallModel m = new SmallModel("dat" + System.nanoTime(), true).withAdjustType(CONDITION);
        long r1 = detail(m, "A", "100", Fixtures.date(2026, 1, 10));
        long r2 = detail(m, "B", "10", Fixtures.date(2026, 3, 5));
        detail(m, "B", "10", Fixtures.date(2026, 1, 10));
        detail(m, "C", "100", Fixtures.date(2026, 3, 5));

        QFilter derived = DataAdjustTypeHelper.getConditionQFilter(null, m.adjustTypeId(), m.id());
        assertEquals(Set.of(r1, r2), ids(m.detailEntity, derived));
        QFilter given = DataAdjustTypeHelper.getConditionQFilter(m.detailEntity, m.adjustTypeId(), m.id());
        assertEquals(Set.of(r1, r2), ids(m.detailEntity, given));

        // a given entity is the one the condition's fields are looked up in
        assertThrows(KDBizException.class, () -> DataAdjustTypeHelper.getConditionQFilter("bos_org",
            m.adjustTypeId(), m.id()));
    }

    @Test
    void blankConditionOrMissingIdsGiveNoFilter() {
        SmallModel m = new SmallModel("dat" + System.nanoTime(), true).withAdjustType(" ");
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, m.adjustTypeId(), m.id()));
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, 0L, m.id()));
        assertNull(DataAdjustTypeHelper.getConditionQFilter(null, m.adjustTypeId(), m.id() + 1));
    }

    private static long detail(SmallModel m, String channel, String amount, Object bizdate) {
        return (Long) Fixtures.save(m.detailEntity, "channel", channel, "amount", new BigDecimal(amount),
            "bizdate", bizdate, "remark", "r").getPkValue();
    }

    private static Set<Object> ids(String entity, QFilter filter) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}))
            .map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }
}
