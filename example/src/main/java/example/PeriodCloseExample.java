/*
 * The example start: does the host's part for the period close job. It puts a user, two
 * organisations and three periods into the stand-in platform, closes the first period for both
 * organisations, tries to close it again, reopens it and prints every CheckResult and the lock rows.
 */
package example;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.period.CheckResult;
import kd.fi.pa.period.PeriodCtrlExecutor;
import kd.fi.pa.period.enums.PAOptTypeEnum;

public class PeriodCloseExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId((Long) save("bos_user", "name", "admin").getPkValue());
        DynamicObject type = save("bd_periodtype", "name", "Month");
        DynamicObject jan = save("bd_period", "name", "2026-01", "periodtype", type, "isadjustperiod", false);
        save("bd_period", "name", "2026-02", "periodtype", type, "isadjustperiod", false);

        DynamicObject ctrl = save("pa_periodctrl", "analysissystem", save("pa_analysissystem", "name", "System"),
                "analysismodel", save("pa_analysismodel", "name", "Model"), "closeperiod", jan, "openperiod", jan);
        for (String org : List.of("Org A", "Org B")) {
            ctrl.getDynamicObjectCollection("mulorg").addNew().set("fbasedataid", save("bos_org", "name", org));
        }

        print("close", new PeriodCtrlExecutor(ctrl, PAOptTypeEnum.CLOSE).execute());
        print("close again", new PeriodCtrlExecutor(ctrl, PAOptTypeEnum.CLOSE).execute());
        print("reopen", new PeriodCtrlExecutor(ctrl, PAOptTypeEnum.OPEN).execute());
        for (DynamicObject row : QueryServiceHelper.query("pa_accperiodlock", "choseorg.name,period,isopen", null)) {
            System.out.println("pa_accperiodlock: " + row.getString("choseorg.name") + " period=" + row.get("period")
                    + " isopen=" + row.get("isopen"));
        }
    }

    private static void print(String step, List<CheckResult> results) {
        for (CheckResult result : results) {
            System.out.println(step + ": " + (result.isSuccess() ? "success, organisation " + result.getID()
                    : "refused, " + result.getDescription()));
        }
    }

    /** Saves a new object of the entity with the given field values (name, value, name, value...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", DB.genLongId(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
