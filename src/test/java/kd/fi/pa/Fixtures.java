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

    /**
     * A small analysis model: base-data dimensions org (bos_org), period (bd_period), account
     * (bd_accountview) and product (bd_material), ordinary measures amount (2 places) and qty.
     */
    public static DynamicObject analysisModel(String number, boolean useCk) {
        DynamicObject model = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        model.set("number", number);
        model.set("useck", useCk);
        for (String[] d : new String[][]{{"org", "bos_org"}, {"period", "bd_period"}, {"account", "bd_accountview"},
            {"product", "bd_material"}}) {
            model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", save("pa_dimension",
                "number", d[0], "name", d[0], "dimensiontype", "1",
                "dimensionsource", save("bos_entityobject", "number", d[1], "name", d[1])));
        }
        for (String[] m : new String[][]{{"amount", "2"}, {"qty", "0"}}) {
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure",
                save("pa_measure", "number", m[0], "name", m[0], "precision", m[1], "measuretype", "1"));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(model);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pa_analysismodel");
    }

    /** Creates a model's data tables: detail and summary entities with its dimensions, measures and statuses. */
    public static void analysisModelTables(DynamicObject model) {
        StringBuilder fields = new StringBuilder("{\"name\": \"datastatus\", \"type\": \"long\"},"
            + "{\"name\": \"collectstatus\", \"type\": \"long\"}");
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            fields.append(String.format(",{\"name\": \"%s\", \"type\": \"basedata\", \"entity\": \"%s\"}",
                row.getString("dimension.number"), row.getString("dimension.dimensionsource.number")));
        }
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            fields.append(String.format(",{\"name\": \"%s\", \"type\": \"decimal\"}", row.getString("measure.number")));
        }
        kd.fi.pa.model.anamodel.AnalysisModelTable table = new kd.fi.pa.model.anamodel.AnalysisModelTable(model);
        for (String entity : new String[]{table.buildDetailEntityNum(), table.buildSummaryEntityNum()}) {
            kd.bos.entity.EntityMetadataCache.register(String.format(
                "{\"entity\": \"%s\", \"table\": \"t_%s\", \"fields\": [%s]}", entity, entity, fields));
        }
    }

    /** Adds a condition row (operator code, value tag) on the model dimension of this number to a compute rule. */
    public static void computeRuleCondition(DynamicObject rule, String dimNumber, String operator, String tag) {
        DynamicObject row = rule.getDynamicObjectCollection("conditiondimentry").addNew();
        row.set("condimension", rule.getDynamicObject("analysismodel").getDynamicObjectCollection("dimension_entry")
            .stream().map(r -> r.getDynamicObject("dimension")).filter(d -> dimNumber.equals(d.getString("number")))
            .findFirst().get());
        row.set("concondition", operator);
        row.set("condimensiontext_tag", tag);
    }
}
