/*
 * Checks DataAdjustHelper's batch updates on pa_dataadjust bills. Moving bills to a period
 * rewrites both the bill's period and the matching pa_dataadjust_after value, and a failing batch
 * leaves both untouched. batchUpdateExecTime sets exectime.
 */
package kd.fi.pa.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.Fixtures;

class DataAdjustHelperTest {

    private Object bill(Object periodId) {
        // Each bill gets one after-row for field period whose text value is the period id,
        // mirroring the bill's own field, which batchUpdatePeriod must keep in step.
        Object billId = Fixtures.save("pa_dataadjust", "billno", "B", "period", periodId).getPkValue();
        Fixtures.save("pa_dataadjust_after", "billid", billId, "fieldkey", "period", "fieldvalue", String.valueOf(periodId));
        return billId;
    }

    private String after(Object billId) {
        // Reads the bill's first after-row; bill() saves exactly one.
        return BusinessDataServiceHelper.load("pa_dataadjust_after", "fieldvalue",
                new kd.bos.orm.query.QFilter("billid", "=", billId).toArray())[0].getString("fieldvalue");
    }

    @Test
    void movesBillsToAPeriodAndStampsExecTime() {
        List<DynamicObject> periods = Fixtures.periods(2024, 2);
        Long jan = (Long) periods.get(0).getPkValue();
        Long feb = (Long) periods.get(1).getPkValue();
        Object b1 = bill(jan);
        Object b2 = bill(jan);

        DataAdjustHelper.batchUpdatePeriod(List.of(b1, b2), "period", feb);
        for (Object b : List.of(b1, b2)) {
            // Both copies of the period move: the bill's period reference and the after-row's
            // text.
            assertEquals(feb, BusinessDataServiceHelper.loadSingle(b, "pa_dataadjust").get("period.id"));
            assertEquals(String.valueOf(feb), after(b));
        }

        DataAdjustHelper.batchUpdateExecTime(new Object[]{b1});
        assertNotNull(BusinessDataServiceHelper.loadSingle(b1, "pa_dataadjust").getDate("exectime"));
    }

    @Test
    void batchUpdatePeriodRollsBackWhenABatchFails() {
        List<DynamicObject> periods = Fixtures.periods(2023, 2);
        Long jan = (Long) periods.get(0).getPkValue();
        Object b1 = bill(jan);

        // the second id is no number: its update fails after the first bill's update ran, and the caller learns of it
        assertThrows(KDBizException.class,
            () -> DataAdjustHelper.batchUpdatePeriod(List.of(b1, "x"), "period", (Long) periods.get(1).getPkValue()));
        // b1's update had already run when "x" failed, yet its period and its after text both
        // still hold January, so the batch was undone as one.
        assertEquals(jan, BusinessDataServiceHelper.loadSingle(b1, "pa_dataadjust").get("period.id"));
        assertEquals(String.valueOf(jan), after(b1));
    }
}
