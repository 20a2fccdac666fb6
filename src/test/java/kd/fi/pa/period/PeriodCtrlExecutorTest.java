/*
 * Tests PeriodCtrlExecutor's closing and reopening of analysis periods for each organisation. Each
 * run saves a period-control record that names one period and a list of organisations, then
 * executes it with CLOSE or OPEN. The test then reads the closed lock rows back from
 * pa_accperiodlock. After a successful run, the tests expect an organisation to have one closed
 * row, for its latest closed period, so reopening a period leaves the period before it closed.
 * seed gives every test new organisations A and B, three periods of 2026, and one analysis system
 * and model.
 */
package kd.fi.pa.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.period.enums.PAOptTypeEnum;

class PeriodCtrlExecutorTest {

    private DynamicObject orgA;
    private DynamicObject orgB;
    private List<DynamicObject> periods;
    private DynamicObject system;
    private DynamicObject model;

    @BeforeEach
    void seed() {
        Fixtures.login();
        orgA = Fixtures.org("A");
        orgB = Fixtures.org("B");
        periods = Fixtures.periods(2026, 3);
        system = Fixtures.save("pa_analysissystem", "number", "S", "name", "S");
        model = Fixtures.save("pa_analysismodel", "number", "M", "name", "M");
    }

    /**
     * Each call saves a new pa_periodctrl that uses the same period as close and open period, with
     * one mulorg row per organisation. The first test shows the executor returns one result per
     * organisation.
     */
    private List<CheckResult> run(PAOptTypeEnum type, DynamicObject period, DynamicObject... orgs) {
        DynamicObject ctrl = Fixtures.save("pa_periodctrl", "analysissystem", system, "analysismodel", model,
                "closeperiod", period, "openperiod", period);
        DynamicObjectCollection mulorg = ctrl.getDynamicObjectCollection("mulorg");
        for (DynamicObject org : orgs) {
            mulorg.addNew().set("fbasedataid", org);
        }
        return new PeriodCtrlExecutor(ctrl, type).execute();
    }

    /** Closed lock rows of the organisation: period ids, newest first. */
    private List<Object> closed(DynamicObject org) {
        // Filters by the shared model, the organisation and isopen false, and sorts by period
        // descending, so the newest closed period comes first.
        return QueryServiceHelper.query("pa_accperiodlock", "period", new QFilter[]{
                new QFilter("analysismodel", "=", model.getPkValue()), new QFilter("choseorg", "=", org.getPkValue()),
                new QFilter("isopen", "=", false)}, "period desc", -1).stream().map(r -> r.get("period")).toList();
    }

    /**
     * Months are 1-based: id(1) is the key of the first 2026 period, which is periods.get(0).
     */
    private Object id(int month) {
        return periods.get(month - 1).getPkValue();
    }

    @Test
    void closeThenReopen() {
        // Closing period 1 for A and B gives two successful results and one closed row each.
        List<CheckResult> results = run(PAOptTypeEnum.CLOSE, periods.get(0), orgA, orgB);
        assertEquals(2, results.size());
        assertTrue(results.stream().allMatch(CheckResult::isSuccess));
        assertEquals(List.of(id(1)), closed(orgA));
        assertEquals(List.of(id(1)), closed(orgB));

        // Closing period 2 replaces A's closed row for period 1, so only id(2) remains.
        assertTrue(run(PAOptTypeEnum.CLOSE, periods.get(1), orgA).get(0).isSuccess());
        assertEquals(List.of(id(2)), closed(orgA));

        // Closing period 1 again fails because A's period 1 is already closed. The expected
        // message names organisation A and period 2026-1.
        CheckResult again = run(PAOptTypeEnum.CLOSE, periods.get(0), orgA).get(0);
        assertFalse(again.isSuccess());
        assertEquals("组织: A 关闭期间：2026-1 期间已关闭不需要再次关闭。", again.getDescription());

        // Reopening period 2 succeeds, reports org A's key as its ID, and brings back period 1 as
        // A's one closed row.
        CheckResult reopen = run(PAOptTypeEnum.OPEN, periods.get(1), orgA).get(0);
        assertTrue(reopen.isSuccess());
        assertEquals(orgA.getPkValue(), reopen.getID());
        assertEquals(List.of(id(1)), closed(orgA));
    }

    @Test
    void reopenRefusesAnOpenPeriodAndOpensTheFirstOne() {
        run(PAOptTypeEnum.CLOSE, periods.get(0), orgA);
        // With only period 1 closed, period 2 counts as open, so OPEN on it fails. OPEN on period
        // 1 then succeeds and leaves no closed row.
        CheckResult open = run(PAOptTypeEnum.OPEN, periods.get(1), orgA).get(0);
        assertFalse(open.isSuccess());
        assertEquals("组织: A 关闭期间：2026-2 期间已打开，不需要重复打开。", open.getDescription());

        assertTrue(run(PAOptTypeEnum.OPEN, periods.get(0), orgA).get(0).isSuccess());
        assertTrue(closed(orgA).isEmpty());
    }

    @Test
    void severalClosedRowsAreRetiredSoOneRemains() {
        // Seeds closed rows for months 1 and 2 directly, without the executor.
        for (int m = 1; m <= 2; m++) {
            Fixtures.save("pa_accperiodlock", "analysismodel", model, "choseorg", orgA, "period", periods.get(m - 1),
                    "isopen", false);
        }
        // the database refuses the new record (its number equals its name): the retired rows stay closed
        DB.execute(DBRoute.of("fias"), "ALTER TABLE t_pa_accperiodlock ADD CONSTRAINT ck_lock_test CHECK (fnumber <> fname) NOCHECK");
        // While the check constraint is in place, both runs fail and the two seeded rows stay
        // closed, newest first. The finally block drops the constraint even when an assertion
        // fails.
        try {
            assertFalse(run(PAOptTypeEnum.CLOSE, periods.get(2), orgA).get(0).isSuccess());
            assertFalse(run(PAOptTypeEnum.OPEN, periods.get(1), orgA).get(0).isSuccess());
            assertEquals(List.of(id(2), id(1)), closed(orgA));
        } finally {
            DB.execute(DBRoute.of("fias"), "ALTER TABLE t_pa_accperiodlock DROP CONSTRAINT ck_lock_test");
        }
        // Once the constraint is gone, closing period 3 retires both old rows and leaves only
        // id(3).
        assertTrue(run(PAOptTypeEnum.CLOSE, periods.get(2), orgA).get(0).isSuccess());
        assertEquals(List.of(id(3)), closed(orgA));
    }
}
