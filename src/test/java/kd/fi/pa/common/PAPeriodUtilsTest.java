/*
 * Checks period navigation on three fixture periods of 2025 that share one period type, plus an
 * extra adjustment period of that type. It covers stepping back by id, stepping forward with and
 * without adjustment periods, and finding the period that holds a date within a period-type
 * filter.
 */
package kd.fi.pa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.Fixtures;
import kd.fi.pa.helper.PeriodHelper;

class PAPeriodUtilsTest {

    @Test
    void previousNextAndByDate() {
        List<DynamicObject> periods = Fixtures.periods(2025, 3);
        Long first = (Long) periods.get(0).getPkValue();
        Long second = (Long) periods.get(1).getPkValue();
        DynamicObject adjust = Fixtures.save("bd_period", "name", "adjust", "periodtype",
                periods.get(0).get("periodtype"), "isadjustperiod", true);

        assertEquals(first, PAPeriodUtils.getPreviousPeriodId(second));
        // The first period has no predecessor and gives -1, while an id that matches no period at
        // all gives null.
        assertEquals(-1L, PAPeriodUtils.getPreviousPeriodId(first));
        assertNull(PAPeriodUtils.getPreviousPeriodId(-5L));

        assertEquals(second, PAPeriodUtils.getNextPeriod(first, false).getPkValue());
        Long last = (Long) periods.get(2).getPkValue();
        assertNull(PAPeriodUtils.getNextPeriod(last, false));
        // Past the last ordinary period, the adjust record is reached only when adjustment periods
        // are asked for.
        assertEquals(adjust.getPkValue(), PAPeriodUtils.getNextPeriod(last, true).getPkValue());

        QFilter type = new QFilter("periodtype", "=", periods.get(0).get("periodtype.id"));
        // Mid-February falls in the second period; June lies outside all three, so no period is
        // found.
        assertEquals(second, PeriodHelper.getPeriodObjByDate(Fixtures.date(2025, 2, 14), type).getPkValue());
        assertNull(PeriodHelper.getPeriodObjByDate(Fixtures.date(2025, 6, 1), type));
    }
}
