package kd.fi.pa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import example.PeriodCloseExample;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Seeds the stand-in platform the way the host would: every call makes new rows with fresh ids.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** Saves a new object of the entity with the given field values (name, value, name, value...). */
    public static DynamicObject save(String entity, Object... values) {
        return PeriodCloseExample.save(entity, values);
    }

    /** A current user, as the host's login would set it. */
    public static long login() {
        long userId = (Long) save("bos_user", "number", "u1", "name", "User").getPkValue();
        RequestContext.get().setCurrUserId(userId);
        return userId;
    }

    public static DynamicObject org(String name) {
        return save("bos_org", "number", name, "name", name);
    }

    /** Monthly periods of one new period type, January on, in id order. */
    public static List<DynamicObject> periods(int year, int months) {
        DynamicObject type = save("bd_periodtype", "number", "M" + year, "name", "Month");
        List<DynamicObject> periods = new ArrayList<>();
        for (int m = 1; m <= months; m++) {
            periods.add(save("bd_period", "number", year + "-" + m, "name", year + "-" + m, "periodtype", type,
                    "periodyear", year, "periodquarter", (m + 2) / 3, "periodnumber", m,
                    "begindate", date(year, m, 1), "enddate", date(year, m + 1, 0), "isadjustperiod", false));
        }
        return periods;
    }

    public static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

}
